/*
 * Boots one agent with node process metrics and foreign-project collection turned on. It serves
 * the agent one node and one two-container pod through CAdvisorHelperStub and KubeApiStub, then
 * checks the packs the agent sends to the Collector. All tests read one shared pack queue, and
 * AgentHarness.await drops every pack it passes over, so each test waits for a later pack of its
 * own kind. Expected values are worked out from the fixed pod and stats JSON plus this host's
 * /proc and cgroup layout.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.sender.tagcount.ContainerForeignProjectMappingSender;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.lang.pack.sm.SMNetworkPack;
import valvadex.stubs.CAdvisorHelperStub;
import valvadex.stubs.Collector;
import valvadex.stubs.KubeApiStub;
import valvadex.util.ThreadUtil;

/**
 * One agent booted against the collector, container helper and Kubernetes API stand-ins, reading
 * this machine's /proc. Needs KUBERNETES_SERVICE_HOST=127.0.0.1 and KUBERNETES_SERVICE_PORT set.
 */
public class CollectJobsTest {
	/**
	 * Two 64-character container ids, "a1" and "b2" each repeated 32 times; A is the web container
	 * and B the sidecar.
	 */
	static final String A = "a1".repeat(32), B = "b2".repeat(32);
	static final long TIMEOUT = 60000;
	static Collector collector;

	// web limits its CPU to 500m; sidecar sets no limit, so the node's 4 cores are its limit
	static final String POD = """
			{"apiVersion":"v1","kind":"Pod",
			 "metadata":{"name":"web-1","namespace":"shop","uid":"pod-uid-1","labels":{"app":"shop"},
			  "ownerReferences":[{"apiVersion":"apps/v1","kind":"ReplicaSet","name":"web-6f9c","uid":"rs-uid-1"}]},
			 "spec":{"nodeName":"test-node","containers":[
			  {"name":"web","image":"shop/web:1","resources":{"limits":{"cpu":"500m"}}},{"name":"sidecar","image":"shop/sidecar:1",
			   "env":[{"name":"license","value":"a-licence"},{"name":"valvadex_platform","value":"JAVA"}]}]},
			 "status":{"phase":"Running","containerStatuses":[
			  {"name":"web","containerID":"containerd://%s","image":"shop/web:1","imageID":"i1","ready":true,"restartCount":0,
			   "state":{"running":{"startedAt":"2024-01-01T00:00:00Z"}}},
			  {"name":"sidecar","containerID":"containerd://%s","image":"shop/sidecar:1","imageID":"i2","ready":true,"restartCount":0,
			   "state":{"running":{"startedAt":"2024-01-01T00:00:00Z"}}}]}}""".formatted(A, B);
	/**
	 * Stats served for both ids: memory usage is 100 MiB, of which 1 MiB is inactive file cache,
	 * and rss is 50 MiB; the memoryTotalRss check below picks one of these by cgroup version.
	 */
	static final String STATS = """
			{"cpu_stats":{"cpu_usage":{"total_usage":9000000000,"usage_in_kernelmode":1000000000,"usage_in_usermode":8000000000},
			 "throttling_data":{"periods":10,"throttled_periods":1,"throttled_time":1000}},
			 "memory_stats":{"usage":104857600,"max_usage":209715200,"limit":536870912,"failcnt":0,
			  "stats":{"total_rss":52428800,"inactive_file":1048576}}}""";

	@BeforeClass
	public static void boot() throws Exception {
		File helper = Files.createTempDirectory("helper").toFile();
		// Each container needs container.json and stats.json under its own id in the helper's
		// directory.
		for (String id : new String[] { A, B }) {
			PodFixture.write(helper, id + "/container.json", "{\"Id\":\"" + id + "\"}");
			PodFixture.write(helper, id + "/stats.json", STATS);
		}
		// only web mounts a volume: the host's root, which the helper reports among the disks
		PodFixture.write(helper, A + "/inspect.json", "{\"Id\":\"" + A + "\",\"State\":{\"Running\":true},"
				+ "\"Mounts\":[{\"Source\":\"/\",\"Destination\":\"/data\",\"Name\":\"data\"}]}");
		PodFixture.write(helper, B + "/inspect.json", "{\"Id\":\"" + B + "\",\"State\":{\"Running\":true}}");
		new CAdvisorHelperStub(helper, 6801).start();

		File kube = Files.createTempDirectory("kube").toFile();
		PodFixture.write(kube, "nodes/node.json", PodFixture.NODE);
		PodFixture.write(kube, "pods/pod.json", POD);
		// The Kubernetes port comes from KUBERNETES_SERVICE_PORT; if it is unset, parseInt throws
		// and every test in the class fails.
		new KubeApiStub(kube, Integer.parseInt(System.getenv("KUBERNETES_SERVICE_PORT"))).start();

		// Boots last, with pcode 7 and a NODE_NAME that matches the node and the pod's nodeName.
		collector = AgentHarness.boot(7, "NODE_NAME=test-node", "collect_kube_node_process_metric_enabled=true",
				"collect_foreign_project=true");
	}

	/**
	 * Waits up to 60 s for a TagCountPack of one category; packs of other kinds read in the
	 * meantime are lost to the other tests.
	 */
	static TagCountPack awaitTagCount(String category) throws Exception {
		return (TagCountPack) AgentHarness.await(collector,
				p -> p instanceof TagCountPack && category.equals(((TagCountPack) p).category), TIMEOUT);
	}

	@Test
	public void nodePacksCarryThisHostsNumbers() throws Exception {
		AgentHarness.await(collector, p -> p instanceof KubeNodePack, TIMEOUT);
		SMBasePack base = (SMBasePack) AgentHarness.await(collector, p -> p instanceof SMBasePack, TIMEOUT);
		long memTotal = 0;
		// MemTotal is given in kB, e.g. "MemTotal: 16384000 kB" gives 16777216000 bytes.
		for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
			if (line.startsWith("MemTotal:"))
				memTotal = Long.parseLong(line.split("\\s+")[1]) * 1024;
		}
		assertEquals(memTotal, base.memory.total);
		// The eight CPU shares are percentages of one interval, so they must add up to 100 within
		// half a point.
		assertEquals(100f, base.cpu.user + base.cpu.nice + base.cpu.sys + base.cpu.idle + base.cpu.iowait + base.cpu.irq
				+ base.cpu.softirq + base.cpu.steal, 0.5f);
		SMDiskPack disk = (SMDiskPack) AgentHarness.await(collector, p -> p instanceof SMDiskPack, TIMEOUT);
		assertTrue(disk.disks.length > 0);
		AgentHarness.await(collector, p -> p instanceof SMNetworkPack, TIMEOUT);
	}

	@Test
	public void processesAreSentOneAPack() throws Exception {
		TagCountPack p = awaitTagCount("kube_process");
		// The pid tag must name a process that still has a /proc entry on this host.
		assertTrue(new File("/proc/" + p.tags.getText("pid")).exists());
	}

	@Test
	public void eachContainerIsSentWithItsPodTagsAndLimit() throws Exception {
		Map<String, TagCountPack> byId = new HashMap<String, TagCountPack>();
		// Both containers report in any order and may repeat; keying by container id keeps the
		// latest pack of each until both have been seen.
		while (byId.size() < 2) {
			TagCountPack p = awaitTagCount("kube_container");
			byId.put(p.tags.getText("containerid"), p);
		}
		TagCountPack web = byId.get(A);
		assertEquals("shop", web.tags.getText("namespace"));
		assertEquals("web-1", web.tags.getText("pod"));
		assertEquals("web", web.tags.getText("containername"));
		assertEquals("shop", web.tags.getText("app"));
		assertEquals("shop", web.tags.getText("valvadex_project"));
		// The 500m limit in web's resources arrives as 500 millicores.
		assertEquals(500L, web.fields.getLong("cpuquota"));
		// The sidecar sets no limit, so it gets the node's capacity of 4 CPUs, i.e. 4000.
		assertEquals(4000L, byId.get(B).fields.getLong("cpuquota"));
		// cgroup.controllers at the cgroup root marks a v2 host. There the expected rss is usage
		// minus inactive_file, 104857600 − 1048576 = 103809024; on v1 it is total_rss, 52428800.
		boolean v2 = new File("/sys/fs/cgroup/cgroup.controllers").exists();
		assertEquals(v2 ? 104857600L - 1048576L : 52428800L, web.fields.getLong("memoryTotalRss"));
	}

	@Test
	public void mountedVolumeIsSentWithItsContainersTags() throws Exception {
		TagCountPack p = awaitTagCount("kube_pod_volume");
		// Only web mounts a volume, so this pack must carry web's id and its /data mount point.
		assertEquals("/data", p.tags.getText("podMountPoint"));
		assertEquals(A, p.tags.getText("containerid"));
		assertTrue(p.fields.getLong("capacity") > 0);
	}

	@Test
	public void foreignProjectMappingIsSentOnlyBehindTheLicence() throws Exception {
		ContainerSpec sidecar = null;
		// The container list fills in after boot, so the test polls it every 100 ms for up to 60 s
		// until the sidecar appears.
		for (int i = 0; i < 600 && sidecar == null; i++) {
			Thread.sleep(100);
			for (ContainerSpec cs : ContainerPods.getContainerList()) {
				if (B.equals(cs.id))
					sidecar = cs;
			}
		}
		assertNotNull("sidecar never listed", sidecar);
		// License refuses the env's licence, so the mapping has no project to name
		assertNull(sidecar.valvadexForeignPcode);
		assertEquals("JAVA", sidecar.valvadexForeignPlatform);

		// Behind the check: the test gives the containers the pcode a licence would, on every pass
		Thread mark = new Thread(() -> {
			// Rewrites the pcode on every listed container every 20 ms, so containers that are
			// listed again after a pass still carry it when the sender runs.
			while (true) {
				for (ContainerSpec cs : ContainerPods.getContainerList())
					cs.valvadexForeignPcode = 99L;
				ThreadUtil.sleep(20);
			}
		});
		mark.setDaemon(true);
		mark.start();
		// The mapping pack names the pcode set above and the pod's namespace.
		TagCountPack p = awaitTagCount(ContainerForeignProjectMappingSender.CATEGORY);
		assertEquals(99L, p.tags.getLong("foreignPcode"));
		assertEquals("shop", p.tags.getText("namespace"));
	}
}
