/*
 * Boots the agent with a licence it refuses and with no pcode set by the test. It then checks that
 * for 5 s nothing reaches the Collector, PCODE stays 0 and no TCP session opens.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valvadex.agent.boot.AgentBoot;
import valvadex.agent.net.TcpSession;
import valvadex.stubs.Collector;

public class LicenceTest {

	@Test
	public void refusedLicenceLeavesPcodeZeroAndNoConnection() throws Exception {
		Collector c = new Collector(77, 0);
		int port = c.start();
		AgentHarness.home("valvadex_server_host=127.0.0.1", "valvadex_server_port=" + port, "license=not-a-licence");
		Thread boot = new Thread(AgentBoot::boot);
		boot.setDaemon(true);
		boot.start();
		assertNull(c.packs.poll(5, TimeUnit.SECONDS));
		assertEquals(0, SecurityMaster.getInstance().PCODE);
		assertFalse(TcpSession.getInstance().isOpen());
		// After 5 s the boot thread is still running rather than having ended.
		assertTrue(boot.isAlive());
		c.close();
	}
}
