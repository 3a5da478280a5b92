/*
 * Fills the host-level fields of each KubeNodePack: IP, listen port, CPU core count, JVM start
 * time and physical memory. The core count is cached and re-queried only after five minutes of
 * pack time. Memory comes from the com.sun OperatingSystemMXBean. If that read throws or reports a
 * non-positive size, the ok flag goes false, the JVM's totalMemory is used on that call, and later
 * calls skip the memory step.
 */
package valvadex.agent.counter.task;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.lang.pack.KubeNodePack;

public class SysInfo implements ICounterTask {

	@Override
	public void process(KubeNodePack p) {

		p.host_ip = SecurityMaster.getInstance().IP;
		p.listen_port = Configure.getInstance().node_listen_port;

		getCpuCores(p);

		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		p.starttime = runtimeBean.getStartTime();

		if (ok) {
			try {
				OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
				p.sys_mem = bean.getTotalPhysicalMemorySize();
				if (p.sys_mem <= 0) {
					ok = false;
					p.sys_mem = Runtime.getRuntime().totalMemory();
				}
			} catch (Exception e) {
				ok = false;
				p.sys_mem = Runtime.getRuntime().totalMemory();
			}
		}
	}

	/**
	 * Once false it is never reset, so the memory query is attempted only until its first failure.
	 */
	private boolean ok = true;
	long last_check = 0;
	/**
	 * Defaults to 1 and is reported as-is until a query succeeds.
	 */
	int cores = 1;

	private void getCpuCores(KubeNodePack p) {

		// With last_check at 1,000,000 ms, the next query runs only when p.time exceeds 1,300,000.
		// last_check advances before the call, so a failed query keeps the old cores value for
		// another five minutes.
		if (p.time > last_check + (5 * 60 * 1000)) {
			last_check = p.time;

			try {
				cores = ValvadexNodeHelper.getInstance().GetCPUNum();

			} catch (Exception e) {
				Logger.println(this.getClass(), e);
			}
		}

		p.sys_cores = cores;
	}
}
