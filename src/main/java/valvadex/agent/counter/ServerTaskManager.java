/*
 * Runs node performance tasks on one lazily started daemon thread: CPU and memory, disk, and a
 * network task chosen by isNodePerfGolangMode. Every 50 ms it floors the clock to a 5-second
 * timestamp and offers that timestamp to each GeneralTask. Any pack returned is stamped with
 * project code, oid, node and the timestamp, then sent. A throwing task is logged and the loop
 * continues.
 */
package valvadex.agent.counter;

import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.GeneralTask;
import valvadex.agent.counter.task.NodeCpuMemInfo;
import valvadex.agent.counter.task.NodeDiskInfo;
import valvadex.agent.counter.task.NodeNetworkInfo;
import valvadex.agent.counter.task.NodeNetworkInfoEx;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class ServerTaskManager extends Thread {

	private static ServerTaskManager instance;

	public static final synchronized ServerTaskManager getInstance() {
		if (instance == null) {
			instance = new ServerTaskManager();
			instance.setName("ServerTaskManager");

			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		long interval = 5 * 1000;

		ArrayList<GeneralTask> generalTasks = new ArrayList<GeneralTask>();
		generalTasks.add(new GeneralTask(new NodeCpuMemInfo(), 5000));

		// Both modes add disk info; only the network task differs.
		if (conf.isNodePerfGolangMode) {
			generalTasks.add(new GeneralTask(new NodeDiskInfo(), 5000));
			generalTasks.add(new GeneralTask(new NodeNetworkInfo(), 5000));
		} else {
			generalTasks.add(new GeneralTask(new NodeDiskInfo(), 5000));
			generalTasks.add(new GeneralTask(new NodeNetworkInfoEx(), 5000));
		}

		while (true) {
			// The loop wakes far more often than every 5 s, so each task sees the same timestamp
			// many times; only a non-null pack is sent.
			ThreadUtil.sleep(50);

			long timestamp = DateUtil.currentTime() / interval * interval;
			SecurityMaster secu = SecurityMaster.getInstance();
			for (GeneralTask task : generalTasks) {
				try {
					AbstractPack p = task.process(timestamp);
					if (p != null) {
						p.pcode = secu.PCODE;
						p.oid = secu.OID;
						p.onode = conf.ONODE;
						p.time = timestamp;
						DataPackSender.send(p.oid, p.getPackType(),
								DataOutputX.toBytes(p));
					}
				} catch (Throwable e) {
					Logger.println("ServerTaskManager", 30, e);
				}
			}

		}
	}

}
