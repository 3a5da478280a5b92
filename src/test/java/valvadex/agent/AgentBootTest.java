/*
 * Boots one agent for the whole class against a Collector expecting pcode 77 and waits for its
 * first ParamPack with id 2. It then sends control requests through Collector.control and checks
 * each reply.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.stubs.Collector;

/**
 * The agent booted against the collector stand-in, with PCODE set by the test (behind the licence
 * check).
 */
public class AgentBootTest {

	static Collector collector;
	static ParamPack bootPack;

	@BeforeClass
	public static void boot() throws Exception {
		collector = AgentHarness.boot(77);
		// The boot pack is taken from the shared pack queue once, waiting up to 60 s; await
		// discards any packs that come before it.
		bootPack = (ParamPack) AgentHarness.await(collector, p -> p instanceof ParamPack && ((ParamPack) p).id == 2, 60000);
	}

	@AfterClass
	public static void close() {
		collector.close();
	}

	@Test
	public void bootPackArrivesAfterKeyExchange() {
		assertEquals(77, bootPack.pcode);
		assertEquals(System.getProperty("java.version"), bootPack.getText("java.version"));
		assertEquals(System.getProperty("os.name"), bootPack.getText("os.name"));
		assertTrue(Integer.parseInt(bootPack.getText("os.cpucore")) > 0);
		assertEquals(System.getProperty("valvadex.oname"), bootPack.getText("valvadex.oname"));
	}

	@Test
	public void controlRequestsAreAnswered() throws Exception {
		// 4: the settings in effect become the reply's body
		assertEquals(String.valueOf(Configure.getInstance().valvadex_server_port), request(4).getText("valvadex_server_port"));

		// Request 12 answers with an env map holding, among others, this JVM's java.version.
		assertEquals(System.getProperty("java.version"), ((MapValue) request(12).get("env")).getText("java.version"));

		// Request 14 sends a config map, and the reply echoes the values it was given.
		ParamPack set = new ParamPack();
		set.id = 14;
		MapValue change = new MapValue();
		change.put("text_reset", "7");
		set.put("config", change);
		ParamPack reply = collector.control(set, 10000);
		assertEquals("7", ((MapValue) reply.get("config")).getText("text_reset"));
		// The reply can come before Configure holds the new value, so the test polls for it every
		// 100 ms, up to 50 times (5 s).
		for (int i = 0; i < 50 && Configure.getInstance().text_reset != 7; i++)
			Thread.sleep(100);
		assertEquals(7, Configure.getInstance().text_reset);

		ParamPack read = new ParamPack();
		read.id = 23;
		// Request 23 asks for 100 of length from the first log file the Logger lists; any
		// non-empty text passes.
		read.put("file", Logger.getLogFiles().keyArray()[0]);
		read.put("length", 100L);
		assertTrue(collector.control(read, 10000).getText("text").length() > 0);

		ParamPack kube = new ParamPack();
		kube.id = 39;
		kube.put("cmd", "printOSInfo");
		assertEquals("success", collector.control(kube, 30000).getText("result"));
	}

	/**
	 * Sends a bare request of the given id, waits up to 10 s, and fails the test if no reply
	 * comes.
	 */
	private static ParamPack request(int id) {
		ParamPack p = new ParamPack();
		p.id = id;
		ParamPack reply = collector.control(p, 10000);
		assertNotNull("no reply to request " + id, reply);
		return reply;
	}
}
