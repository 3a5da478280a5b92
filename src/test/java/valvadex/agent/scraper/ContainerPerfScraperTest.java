/*
 * Calls ContainerPerfScraper.putMetrics directly with ContainerStat objects parsed from JSON and
 * reads the results from CAdvisorHelper's per-container metric map. One test traces CPU rates
 * between two samples against a CPU limit. The other switches ValvadexNodeHelper's cgroup
 * detection between v1 and v2 through a temporary root and checks which memory figure is used.
 */
package valvadex.agent.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.ObjectMapper;

import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.value.MapValue;

public class ContainerPerfScraperTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Memory is fixed (usage 1000, limit 4000, total_rss 700, inactive_file 100) and only CPU
	 * varies; user time is derived as total less system.
	 */
	private static ContainerStat stat(long totalNs, long sysNs, long throttledPeriods) throws Exception {
		return new ObjectMapper().readValue("{\"cpu_stats\":{\"cpu_usage\":{\"total_usage\":" + totalNs
				+ ",\"usage_in_kernelmode\":" + sysNs + ",\"usage_in_usermode\":" + (totalNs - sysNs)
				+ "},\"throttling_data\":{\"periods\":100,\"throttled_periods\":" + throttledPeriods
				+ ",\"throttled_time\":0}},\"memory_stats\":{\"usage\":1000,\"limit\":4000,\"failcnt\":2,"
				+ "\"stats\":{\"total_rss\":700,\"inactive_file\":100}}}", ContainerStat.class);
	}

	@Test
	public void cpuRatesNeedTwoSamplesAndAreShareOfTheLimit() throws Exception {
		ContainerSpec cs = new ContainerSpec();
		cs.id = "c1";
		cs.cpuLimit = 500;
		// The first sample has nothing to compare with, so no cpuCore is stored yet.
		ContainerPerfScraper.putMetrics(1000, cs, stat(1000000000L, 100000000L, 10));
		MapValue m = CAdvisorHelper.getInstance().internContainerMetrics("c1");
		assertFalse(m.containsKey("cpuCore"));

		// 0.5 s of CPU (0.1 s system) and 4 throttled periods over 2 s
		ContainerPerfScraper.putMetrics(3000, cs, stat(1500000000L, 200000000L, 14));
		// cpuCore = 0.5 s / 2 s = 0.25. Against a cpuLimit of 500, read as half a core, that is 50
		// per cent of the quota. System time 0.1 s / 2 s = 0.05 core gives 10, and user time 0.2
		// core gives 40.
		assertEquals(0.25f, m.getFloat("cpuCore"), 1e-4f);
		assertEquals(50f, m.getFloat("cpuPerQuota"), 1e-3f);
		assertEquals(10f, m.getFloat("sys"), 1e-3f);
		assertEquals(40f, m.getFloat("user"), 1e-3f);
		// 14 − 10 = 4 throttled periods over 2 s gives 2 per second.
		assertEquals(2f, m.getFloat("throttled_periods"), 1e-4f);
		assertEquals(500L, m.getLong("cpuquota"));
		assertEquals(4000L, m.getLong("limit"));
	}

	@Test
	public void memoryIsRssUnderCgroupV1AndWorkingSetUnderV2() throws Exception {
		ContainerSpec cs = new ContainerSpec();
		cs.id = "c2";
		// Points detection at the empty temporary folder, which has no cgroup.controllers, so v1
		// is chosen.
		ValvadexNodeHelper.setPrefix(root.getRoot().getPath());
		ValvadexNodeHelper.setCgroupVersion();
		ContainerPerfScraper.putMetrics(1000, cs, stat(0, 0, 0));
		// Under v1, memoryTotalRss is total_rss, 700.
		assertEquals(700L, CAdvisorHelper.getInstance().internContainerMetrics("c2").getLong("memoryTotalRss"));

		new File(root.getRoot(), "sys/fs/cgroup").mkdirs();
		// Creating the v2 marker file and detecting again switches to v2, where 1000 − 100 = 900
		// is expected.
		new File(root.getRoot(), "sys/fs/cgroup/cgroup.controllers").createNewFile();
		ValvadexNodeHelper.setCgroupVersion();
		ContainerPerfScraper.putMetrics(2000, cs, stat(0, 0, 0));
		// no rss in v2: usage less inactive file
		assertEquals(900L, CAdvisorHelper.getInstance().internContainerMetrics("c2").getLong("memoryTotalRss"));
	}
}
