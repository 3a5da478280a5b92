/*
 * Runs the node counter loop on one daemon thread that getInstance starts lazily. Once
 * configuration is ready, it starts the server task manager and registers the counter tasks. Then,
 * once per clock-aligned count_interval, each task fills one KubeNodePack, which is sent to the
 * data sender and to the project namespace helper. A failing task is logged and skipped.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.counter.task.ProcessInfo;
import valvadex.agent.counter.task.SysInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.master.KubeMasterClient;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.KubeNodePack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CounterExecutingManager extends Thread {

	private static CounterExecutingManager instance;

	/**
	 * Synchronized so that only one thread is created and started, however many callers race on
	 * first use.
	 */
	public static final synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();

	private CounterExecutingManager() {
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		ServerTaskManager.getInstance();

		tasks.add(new AgentInfo());
		tasks.add(new SysInfo());
		tasks.add(new ProcessInfo());
		tasks.add(new ContainerPods());
		tasks.add(new ContainerPodsV3());

		KubeMasterClient.getInstance();

		// count_interval is in milliseconds, while sleepx takes seconds; an interval of 5000 waits
		// for a wall-clock second divisible by 5.
		for (int interval = conf.count_interval;;) {
			this.sleepx(interval / 1000);
			// Floors the time to the interval, e.g. 17350 with an interval of 5000 gives 15000.
			long time = DateUtil.currentTime() / interval * interval;
			try {
				KubeNodePack pack = this.processCount(time);
				DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));

				ProjectNamespaceHelper.getInstance().send(pack);
			} catch (Exception e) {
				Logger.println(getClass(), e);
			}
		}
	}

	private KubeNodePack processCount(long time) {
		SecurityMaster secu = SecurityMaster.getInstance();
		KubeNodePack pack = new KubeNodePack();
		pack.onode = Configure.getInstance().ONODE;
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = time;
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("KubeCount", 10, t);
			}
		}
		pack.time = time;
		return pack;
	}

	/**
	 * After a fixed 2 s pause, polls every 200 ms until the current second is a multiple of
	 * interval. The pause stops a loop that just finished quickly from matching the same second
	 * again.
	 */
	static void sleepx(int interval) {
		ThreadUtil.sleep(2000);

		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval)
				return;
			ThreadUtil.sleep(200);
		}
	}
}
