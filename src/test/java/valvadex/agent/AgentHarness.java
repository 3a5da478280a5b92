package valvadex.agent;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import valvadex.agent.boot.AgentBoot;
import valvadex.lang.pack.Pack;
import valvadex.stubs.Collector;

/**
 * Starts the agent in the test's JVM against a Collector stand-in. Tests run one JVM per class, so
 * each class gets fresh singletons.
 */
public class AgentHarness {

	/**
	 * A temporary valvadex.home holding a valvadex.conf with these key=value lines.
	 */
	public static File home(String... confLines) throws IOException {
		File dir = Files.createTempDirectory("valvadex-home").toFile();
		Files.write(new File(dir, "valvadex.conf").toPath(), Arrays.asList(confLines));
		// A JVM-wide property, so each call moves valvadex.home for everything that reads it
		// afterwards.
		System.setProperty("valvadex.home", dir.getPath());
		return dir;
	}

	/**
	 * Boots the agent against a new collector stand-in. The test stands behind the licence check:
	 * it sets PCODE itself. The host's /proc is read directly and the micro server takes any port.
	 */
	public static Collector boot(long pcode, String... confLines) throws Exception {
		Collector c = new Collector(pcode, 0);
		int port = c.start();
		List<String> lines = new ArrayList<String>(Arrays.asList("valvadex_server_host=127.0.0.1",
				"valvadex_server_port=" + port, "host_path_prefix=", "node_listen_port=0"));
		// Caller lines come after the defaults.
		lines.addAll(Arrays.asList(confLines));
		home(lines.toArray(new String[0]));
		// Set before boot starts, so the agent runs with this PCODE and OID.
		SecurityMaster.getInstance().PCODE = pcode;
		SecurityMaster.getInstance().OID = 1;
		// A daemon thread, so boot neither blocks the test nor keeps the JVM alive.
		Thread t = new Thread(AgentBoot::boot, "test-boot");
		t.setDaemon(true);
		t.start();
		return c;
	}

	/**
	 * The first pack received from the agent that matches; fails the test after the timeout.
	 */
	public static Pack await(Collector c, Predicate<Pack> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// left shrinks with the clock, so skipped packs never extend the total wait; they are
		// taken off the queue and lost to later awaits.
		for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
			Pack x = c.packs.poll(left, TimeUnit.MILLISECONDS);
			if (x != null && p.test(x))
				return x;
		}
		fail("no matching pack from the agent within " + timeoutMs + " ms");
		// Not reached: fail throws.
		return null;
	}
}
