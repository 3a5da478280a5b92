/*
 * Writes a config and reloads it, then rewrites the file. It waits up to 10 s for the reload to
 * notify a registered observer before reading the new values.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valvadex.lang.conf.ConfObserver;

public class ConfigureTest {

	@Test
	public void changedFileIsReloadedAndReachesObservers() throws Exception {
		File home = AgentHarness.home("count_interval=5000");
		Configure conf = Configure.getInstance();
		conf.reload();
		assertEquals(5000, conf.count_interval);
		CountDownLatch reloaded = new CountDownLatch(1);
		ConfObserver.add("test", reloaded::countDown);

		File file = new File(home, "valvadex.conf");
		Files.write(file.toPath(), Arrays.asList("count_interval=7000", "log_filter_allow_list=a*, b"));
		// Moves the modification time 2 s forward so it differs from the time seen at the first
		// load.
		file.setLastModified(file.lastModified() + 2000);
		assertTrue(reloaded.await(10, TimeUnit.SECONDS));
		assertEquals(7000, conf.count_interval);
		// The list value is split at commas with the surrounding spaces dropped, so "a*, b"
		// becomes a* and b.
		assertEquals(Arrays.asList("a*", "b"), Arrays.asList(conf.log_filter_allow_list.getArray()));
	}
}
