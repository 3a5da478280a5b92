/*
 * Starts KubeApiStub on KUBERNETES_SERVICE_PORT serving one pod but no node, and waits until
 * KubeApiHelper's pod cache lists that pod. It then adds the node file and checks that
 * getAllContainerSpec becomes non-null on a later refill rather than staying null after the first
 * lookup failed.
 */
package valvadex.agent.util;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.Configure;
import valvadex.agent.PodFixture;
import valvadex.stubs.KubeApiStub;

/**
 * The Kubernetes API stand-in on KUBERNETES_SERVICE_PORT (see PodFixture for the environment it
 * needs).
 */
public class KubeApiHelperTest {

	@Test
	public void nodeMissingAtFirstIsFetchedOnALaterRefill() throws Exception {
		AgentHarness.home("NODE_NAME=test-node", "collect_interval=1000");
		Configure.getInstance().reload();
		File kube = Files.createTempDirectory("kube").toFile();
		PodFixture.write(kube, "pods/web-1.json", PodFixture.POD.formatted("shop", "web-1", "web", "c1"));
		new KubeApiStub(kube, Integer.parseInt(System.getenv("KUBERNETES_SERVICE_PORT"))).start();
		KubeApiHelper api = KubeApiHelper.getInstance();
		// An array lets the lambda count pods; the loop stops at the first pass that sees any pod
		// and gives up after about 10 s.
		final int[] pods = { 0 };
		for (int i = 0; i < 100 && pods[0] == 0; i++) {
			Thread.sleep(100);
			api.iterateAllPodsCache("spec.nodeName=test-node", pod -> pods[0]++);
		}
		// the first lookup found no node; the node is registered after it
		Thread.sleep(1000);
		PodFixture.write(kube, "nodes/node.json", PodFixture.NODE);
		for (int i = 0; i < 100 && api.getAllContainerSpec() == null; i++)
			Thread.sleep(100);
		assertNotNull(api.getAllContainerSpec());
	}
}
