/*
 * Points the node helper at made-up meminfo and stat files in a temporary folder. It checks the
 * CPU shares taken between two stat samples, the memory totals and the CPU count.
 */
package valvadex.agent.counter.task.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.lang.pack.sm.SMBasePack;

public class ValvadexNodeHelperTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private void write(String path, String text) throws Exception {
		File f = new File(root.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void cpuSharesComeFromTheChangeBetweenTwoSamples() throws Exception {
		write("proc/meminfo", "MemTotal:       1000 kB\nMemFree:         200 kB\nMemAvailable:    400 kB\n");
		write("proc/stat", "cpu  100 0 50 800 50 0 0 0 0 0\ncpu0 100 0 50 800 50 0 0 0 0 0\n");
		ValvadexNodeHelper.setPrefix(root.getRoot().getPath());
		ValvadexNodeHelper h = ValvadexNodeHelper.getInstance();
		SMBasePack p = new SMBasePack();
		assertFalse("one sample gives no rate", h.populateBasePack(p, 0));

		// 200 ticks later: user +60, system +20, idle +100, iowait +20
		write("proc/stat", "cpu  160 0 70 900 70 0 0 0 0 0\ncpu0 160 0 70 900 70 0 0 0 0 0\n");
		// The deltas sum to 200 ticks, so user is 60/200 = 30%, system 10%, idle 50% and iowait
		// 10%.
		assertTrue(h.populateBasePack(p, 5000));
		assertEquals(30f, p.cpu.user, 0.001f);
		assertEquals(10f, p.cpu.sys, 0.001f);
		assertEquals(50f, p.cpu.idle, 0.001f);
		assertEquals(10f, p.cpu.iowait, 0.001f);
		assertEquals(1000 * 1024L, p.memory.total);
		// The used share is (1000 − 400) / 1000 = 60%, taken from MemAvailable; MemFree would give
		// 80%.
		assertEquals(60f, p.memory.pct(), 0.001f);
		// The single per-core cpu0 line means one CPU.
		assertEquals(1, h.GetCPUNum());
	}
}
