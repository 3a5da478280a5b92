/*
 * Builds on-disk files for CAdvisorHelperStub and KubeApiStub from rows of namespace, pod,
 * container and container id, and starts both servers. start writes one node file and, for each
 * row, one pod file plus the helper's container and inspect files. record drains a Collector's
 * queue into a list, and find then scans that list without removing anything.
 */
package valvadex.agent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.fail;

import valvadex.lang.pack.Pack;
import valvadex.stubs.Collector;

import valvadex.stubs.CAdvisorHelperStub;
import valvadex.stubs.KubeApiStub;

/**
 * The container helper (port 6801) and Kubernetes API stand-ins holding one running single-container
 * pod per {namespace, pod, container, id}, on node test-node. Needs KUBERNETES_SERVICE_HOST=127.0.0.1
 * and KUBERNETES_SERVICE_PORT set.
 */
public class PodFixture {
	/**
	 * The node offers 4 CPUs, which the agent uses as the limit for containers that set none.
	 */
	public static final String NODE = """
			{"apiVersion":"v1","kind":"Node","metadata":{"name":"test-node","uid":"node-uid-1"},
			 "status":{"capacity":{"cpu":"4","memory":"8Gi"},"allocatable":{"cpu":"4","memory":"7Gi"},
			  "nodeInfo":{"architecture":"amd64","bootID":"b","containerRuntimeVersion":"containerd://1.7.2","kernelVersion":"6.1",
			   "kubeProxyVersion":"v1.28.0","kubeletVersion":"v1.28.0","machineID":"m","operatingSystem":"linux","osImage":"t","systemUUID":"s"}}}""";
	/**
	 * Format slots are 1 namespace, 2 pod name, 3 container name and 4 container id, matching a
	 * row's order; every container gets a 500m CPU limit.
	 */
	public static final String POD = """
			{"apiVersion":"v1","kind":"Pod","metadata":{"name":"%2$s","namespace":"%1$s","uid":"uid-%2$s"},
			 "spec":{"nodeName":"test-node","containers":[{"name":"%3$s","image":"img/%3$s:1","resources":{"limits":{"cpu":"500m"}}}]},
			 "status":{"phase":"Running","containerStatuses":[{"name":"%3$s","containerID":"containerd://%4$s","image":"img/%3$s:1",
			  "imageID":"i","ready":true,"restartCount":0,"state":{"running":{"startedAt":"2024-01-01T00:00:00Z"}}}]}}""";

	public static void write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		// Creates any missing parent directories; an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/**
	 * Returns the helper's directory, where a test may write DIR/id/stats.json.
	 */
	public static File start(String[]... pods) throws Exception {
		File helper = Files.createTempDirectory("helper").toFile();
		File kube = Files.createTempDirectory("kube").toFile();
		write(kube, "nodes/node.json", NODE);
		for (String[] p : pods) {
			write(helper, p[3] + "/container.json", "{\"Id\":\"" + p[3] + "\"}");
			write(helper, p[3] + "/inspect.json", "{\"Id\":\"" + p[3] + "\",\"State\":{\"Running\":true},\"HostConfig\":{\"CpuPeriod\":100000}}");
			// The cast hands the row's four strings to formatted as separate arguments.
			write(kube, "pods/" + p[1] + ".json", POD.formatted((Object[]) p));
		}
		new CAdvisorHelperStub(helper, 6801).start();
		new KubeApiStub(kube, Integer.parseInt(System.getenv("KUBERNETES_SERVICE_PORT"))).start();
		return helper;
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port, which is read here and released when the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Keeps every pack the collector receives, so tests looking for one-off packs do not consume
	 * each other's (AgentHarness.await drops the packs it skips).
	 */
	public static List<Pack> record(final Collector c) {
		// A copy-on-write list lets find iterate while the recorder thread keeps appending.
		final List<Pack> got = new CopyOnWriteArrayList<Pack>();
		Thread t = new Thread(() -> {
			try {
				// Takes packs until interrupted; once this runs, AgentHarness.await on the same
				// Collector no longer sees them.
				while (true)
					got.add(c.packs.take());
			} catch (InterruptedException e) {
			}
		}, "test-record");
		t.setDaemon(true);
		t.start();
		return got;
	}

	public static Pack find(List<Pack> got, Predicate<Pack> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// The list is scanned at least once and then every 100 ms; matches stay in it, so several
		// finds can return the same pack.
		do {
			for (Pack x : got) {
				if (p.test(x))
					return x;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		fail("no matching pack from the agent within " + timeoutMs + " ms");
		return null;
	}
}
