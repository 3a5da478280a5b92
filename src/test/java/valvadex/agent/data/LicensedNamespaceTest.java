/*
 * Boots the agent against a MasterAgentStub whose confbase properties map namespace "paid" to a
 * licence, with CRI log files for two pods under a temporary kubelet root. It then checks that
 * only the "shop" namespace's log lines and counts reach the recorder. The test first waits for
 * ConfbaseClient to hold the mapping. It then appends to both files until a shop LogSinkPack
 * arrives, and finally scans every recorded pack for the paid namespace.
 */
package valvadex.agent.data;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.PodFixture;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.stubs.MasterAgentStub;

/**
 * The confbase stand-in maps namespace "paid" to a licence, which License refuses, so nothing of that
 * namespace is sent, while "shop" goes on as usual (see PodFixture for the environment it needs).
 */
public class LicensedNamespaceTest {
	static final String SHOP = "f6".repeat(32), PAID = "a7".repeat(32);

	/**
	 * Reads the namespace tag from the two pack types that carry tags; any other pack yields null,
	 * so it matches neither namespace in the checks below.
	 */
	static String namespaceOf(Pack p) {
		MapValue tags = p instanceof LogSinkPack ? ((LogSinkPack) p).tags
				: p instanceof TagCountPack ? ((TagCountPack) p).tags : null;
		return tags == null ? null : tags.getText("namespace");
	}

	@Test
	public void licensedNamespaceGetsNothingSent() throws Exception {
		File logs = Files.createTempDirectory("var-log").toFile();
		File shopLog = new File(logs, "containers/web-1_shop_web-" + SHOP + ".log");
		File paidLog = new File(logs, "containers/bill-1_paid_bill-" + PAID + ".log");
		shopLog.getParentFile().mkdirs();
		File confbase = File.createTempFile("confbase", ".properties");
		Files.writeString(confbase.toPath(), "paid=a-licence-for-paid\n");
		// The value returned by start is the port the agent is configured with below as
		// confbase_agent_port.
		int port = new MasterAgentStub(Files.createTempDirectory("master").toFile(), confbase, 0).start();
		PodFixture.start(new String[] { "shop", "web-1", "web", SHOP }, new String[] { "paid", "bill-1", "bill", PAID });
		List<Pack> got = PodFixture.record(AgentHarness.boot(7, "NODE_NAME=test-node", "kubelet_root_dir=" + logs,
				"logsink_enabled=true", "logsink_zip_enabled=false", "confbase_agent_host=127.0.0.1",
				"confbase_agent_port=" + port));
		// Waits up to about 30 s (300 polls of 100 ms) for the confbase mapping to reach
		// ConfbaseClient before any line is written, so the final check runs with the licence
		// already known.
		for (int i = 0; i < 300 && !ConfbaseClient.getInstance().ns2licenseMap.containsKey("paid"); i++)
			Thread.sleep(100);
		assertTrue(ConfbaseClient.getInstance().ns2licenseMap.containsKey("paid"));

		String line = "2024-01-01T00:00:00.000000000Z stdout F ";
		// Each round appends one line to each file and sleeps a second, for at most 90 rounds.
		// Stopping at the first shop LogSinkPack means the paid file has received as many lines as
		// the shop file by then.
		for (int i = 0; i < 90 && !got.stream().anyMatch(p -> "shop".equals(namespaceOf(p)) && p instanceof LogSinkPack); i++) {
			Files.writeString(shopLog.toPath(), line + "shop " + i + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Files.writeString(paidLog.toPath(), line + "paid " + i + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Thread.sleep(1000);
		}
		PodFixture.find(got, p -> "shop".equals(namespaceOf(p)) && p instanceof LogSinkPack, 1000);
		// The shop TagCountPack is awaited as well, so the scan below covers count packs as well
		// as log lines.
		PodFixture.find(got, p -> "shop".equals(namespaceOf(p)) && p instanceof TagCountPack, 10000);
		// The extra 3 s lets any late paid pack land in the recorder before the scan; without it,
		// such a pack could arrive after the assertion had passed.
		Thread.sleep(3000);
		for (Pack p : got) {
			assertNotEquals(p.toString(), "paid", namespaceOf(p));
		}
	}
}
