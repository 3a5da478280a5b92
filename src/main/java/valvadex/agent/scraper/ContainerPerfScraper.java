package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ValvadexProjectHelper;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.CpuStats;
import valvadex.agent.model.MemStats;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that, every count_interval, takes each known container's stats from the helper,
 * keeps its CPU and memory metrics in CAdvisorHelper's per-container cache (read back by
 * MicroRequestHandler) and sends one kube_container pack per container with its pod's tags.
 */
public class ContainerPerfScraper extends Thread {

	public static final String CATEGORY = "kube_container";
	// The cache keys sent as fields; CPU keys exist only from the second sample on.
	private static final String[] FIELDS = { "cpuPerQuota", "sys", "user", "cpuCore", "throttled_periods", "throttled_time",
			"cpuperiod", "cpuquota", "memoryTotalRss", "failcnt", "limit", "maxUsage" };

	private static ContainerPerfScraper instance;

	public static final synchronized ContainerPerfScraper getInstance() {
		if (instance == null) {
			instance = new ContainerPerfScraper();
			instance.setName("ValvaDex-ContainerPerf");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		while (true) {
			// The loop sleeps first, so the first packs go out one count_interval after init.
			ThreadUtil.sleep(conf.count_interval);
			final long now = DateUtil.currentTime();
			try {
				// Blocks until ContainerPodsV3 has tagged the containers once.
				CAdvisorHelper.getInstance().listContainersExCache(new H2<ContainerSpec, ContainerStat>() {
					@Override
					public void process(ContainerSpec cs, ContainerStat stat) throws Exception {
						// Metrics are stored before sending, so this pass's values go into the
						// pack.
						putMetrics(now, cs, stat);
						// Time is floored to the interval; for example, now 125000 with interval
						// 60000 gives 120000.
						send(now / conf.count_interval * conf.count_interval, cs);
					}
				});
			} catch (Exception e) {
				Logger.println(this.getClass(), e);
			}
		}
	}

	/**
	 * Cumulative nanosecond and throttling counters become per-second rates through
	 * putPerfTimeDiff; cpuCore is cores in use, cpuPerQuota/sys/user are percent of the CPU limit
	 * (millicores).
	 */
	static void putMetrics(long now, ContainerSpec cs, ContainerStat stat) {
		CAdvisorHelper h = CAdvisorHelper.getInstance();
		String id = cs.id;
		// The limits are stored on every pass, including passes without CPU stats.
		h.putPerf(id, "cpuquota", cs.cpuLimit);
		h.putPerf(id, "cpuperiod", cs.cpuperiod);
		CpuStats cpu = stat.cpustats;
		if (cpu != null && cpu.cpuUsage != null && cpu.cpuUsage.totalUsage != null) {
			h.putPerfTimeDiff(now, id, "cpuNanos", cpu.cpuUsage.totalUsage);
			// A missing kernel or user counter is fed as 0.
			h.putPerfTimeDiff(now, id, "sysNanos", cpu.cpuUsage.usageKernelmode == null ? 0 : cpu.cpuUsage.usageKernelmode);
			h.putPerfTimeDiff(now, id, "userNanos", cpu.cpuUsage.usageUsermode == null ? 0 : cpu.cpuUsage.usageUsermode);
			MapValue m = h.internContainerMetrics(id);
			// This skips the first sample, before any rate exists.
			if (m.containsKey("cpuNanos")) {
				h.putPerf(id, "cpuCore", new FloatValue(m.getFloat("cpuNanos") / 1e9f));
				// Without a positive limit no percentage is computed, which avoids dividing by
				// zero.
				if (cs.cpuLimit > 0) {
					// ns/s over 1e9 is cores; cores * 1000 / limit * 100 is % of the limit
					float toPct = 100f / 1e6f / cs.cpuLimit;
					h.putPerf(id, "cpuPerQuota", new FloatValue(m.getFloat("cpuNanos") * toPct));
					h.putPerf(id, "sys", new FloatValue(m.getFloat("sysNanos") * toPct));
					h.putPerf(id, "user", new FloatValue(m.getFloat("userNanos") * toPct));
				}
			}
			if (cpu.throttlingData != null) {
				if (cpu.throttlingData.throttledPeriods != null)
					h.putPerfTimeDiff(now, id, "throttled_periods", cpu.throttlingData.throttledPeriods);
				if (cpu.throttlingData.throttledTime != null)
					h.putPerfTimeDiff(now, id, "throttled_time", cpu.throttlingData.throttledTime);
			}
		}
		MemStats mem = stat.memstats;
		if (mem != null) {
			h.putPerf(id, "failcnt", mem.failcnt);
			h.putPerf(id, "limit", mem.limit);
			h.putPerf(id, "maxUsage", mem.maxusage);
			if (mem.stats != null) {
				// cgroup v2 reports no rss; usage less inactive file pages is its working set
				long rss = ValvadexNodeHelper.getCgroupVersion() == 2
						? (mem.usage == null ? 0 : mem.usage) - mem.stats.inactiveFile
						: mem.stats.totalRss;
				h.putPerf(id, "memoryTotalRss", rss);
			}
		}
	}

	private static void send(long time, final ContainerSpec cs) throws Exception {
		SecurityMaster secu = SecurityMaster.getInstance();
		final TagCountPack p = new TagCountPack();
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.onode = Configure.getInstance().ONODE;
		p.time = time;
		p.category = CATEGORY;
		// The stats path leaves the pod fields unset; they come with the container's tags.
		ContainerTagHelper.getInstance().find(cs.id, new H1<MapValue>() {
			@Override
			public void process(MapValue tags) throws Exception {
				p.tags.putAll(tags);
				// These fill the pod fields that the project lookup and the namespace routing
				// below read.
				cs.namespace = tags.getText("namespace");
				cs.podname = tags.getText("pod");
			}
		});
		ValvadexProjectHelper.getInstance().populateProject(cs, p);
		p.tags.put("containerid", cs.id);
		p.tags.put("image", cs.image);
		p.fields.put("state", cs.state);
		MapValue m = CAdvisorHelper.getInstance().internContainerMetrics(cs.id);
		for (String k : FIELDS) {
			Value v = m.get(k);
			// Absent keys, such as the CPU ones on the first pass, are left out.
			if (v != null) {
				p.fields.put(k, v);
			}
		}
		// The pack goes to the namespace's project when that accepts it; otherwise, or without a
		// namespace, it goes through DataPackSender.
		if (cs.namespace == null || !ProjectNamespaceHelper.getInstance().send(cs.namespace, p)) {
			DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		}
	}
}
