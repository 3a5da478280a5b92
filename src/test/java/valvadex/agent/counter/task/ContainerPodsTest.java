/*
 * Feeds ContainerPods a cached container list to check the log filter's allow and deny patterns.
 * It also checks how ContainerSummary.since formats an uptime.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.Configure;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.KubeNodePack;

public class ContainerPodsTest {

	/**
	 * Builds a running, ready container with a CPU limit of "1", named so it fits the filter
	 * identifier.
	 */
	private static ContainerSummary container(String id, String name, String pod, String namespace) {
		ContainerSummary c = new ContainerSummary();
		c.id = id;
		c.names = Arrays.asList(name);
		c.podname = pod;
		c.namespace = namespace;
		c.cpuLimit = "1";
		c.state = "running";
		c.ready = 1;
		return c;
	}

	@Test
	public void logFilterKeepsAllowedContainersUnlessDenied() throws Exception {
		// the identifier is pod_namespace_name-id
		AgentHarness.home("log_filter_enabled=true", "log_filter_allow_list=*_shop_*", "log_filter_deny_list=*-debug-*");
		Configure.getInstance().reload();
		// a container with no CPU limit is listed like the others
		ContainerSummary noLimit = container("c1", "web", "web-1", "shop");
		noLimit.cpuLimit = null;
		// With the identifier pod_namespace_name-id: c1 is web-1_shop_web-c1 and is allowed; c2 is
		// web-1_shop_web-debug-c2, allowed but denied by *-debug-*; c3 is api-1_other_api-c3 and
		// is not allowed.
		CAdvisorHelper.getInstance().setContainerSpecCache(new ContainerSummary[] { noLimit,
				container("c2", "web-debug", "web-1", "shop"), container("c3", "api", "api-1", "other") });
		new ContainerPods().process(new KubeNodePack());

		List<String> ids = new ArrayList<String>();
		for (ContainerSpec cs : ContainerPods.getFilteredContainerList()) {
			ids.add(cs.id);
		}
		assertEquals(Arrays.asList("c1"), ids);
		// Filtering only narrows the filtered list; the full list still holds all three
		// containers.
		assertEquals(3, ContainerPods.getContainerList().size());
	}

	@Test
	public void uptimeKeepsWholeDays() {
		// 26 h 5 min 30 s is shown as hours and minutes: hours past 24 are not turned into days,
		// the seconds are dropped, and a space trails.
		assertEquals("26 hours 5 minutes ", ContainerSummary.since(OffsetDateTime.now().minusHours(26).minusMinutes(5).minusSeconds(30)));
	}
}
