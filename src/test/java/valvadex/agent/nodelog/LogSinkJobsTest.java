/*
 * Boots one agent for the class with a temporary kubelet root that holds a CRI log for a
 * PodFixture container and a separate watched file, and records every pack the agent sends. The
 * tests check that container lines carry the pod's tags and keep flowing after the file is
 * rotated, and that the watched file forwards only lines holding a configured word. They also
 * check that net_send_max_bytes=200 leads to an oversized-pack #valvadexSysLog event.
 */
package valvadex.agent.nodelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.PodFixture;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;

/**
 * Container and watched log lines sent as LogSinkPacks, unzipped (see PodFixture for the
 * environment it needs).
 */
public class LogSinkJobsTest {
	static final String ID = "d4".repeat(32);
	static File logs, containerLog, watched;
	static List<Pack> got;

	@BeforeClass
	public static void boot() throws Exception {
		logs = Files.createTempDirectory("var-log").toFile();
		// The file name joins pod, namespace, container name and container ID; the tags asserted
		// below match these parts.
		containerLog = new File(logs, "containers/web-1_shop_web-" + ID + ".log");
		containerLog.getParentFile().mkdirs();
		containerLog.createNewFile();
		watched = new File(logs, "app.log");
		watched.createNewFile();
		PodFixture.start(new String[] { "shop", "web-1", "web", ID });
		got = PodFixture.record(AgentHarness.boot(7, "NODE_NAME=test-node", "kubelet_root_dir=" + logs,
				"logsink_enabled=true", "logsink_zip_enabled=false", "watchlog.app.file=" + watched,
				"watchlog.app.words=ERROR, FATAL", "watchlog.app.enabled=true", "watchlog.app.check_interval=1000",
				"net_send_max_bytes=200", "valvadex_sys_log_runtime_enabled=true"));
	}

	/**
	 * Opens with APPEND but not CREATE, so the file must already exist; boot creates both files.
	 */
	static void append(File f, String line) throws Exception {
		Files.writeString(f.toPath(), line + "\n", StandardOpenOption.APPEND);
	}

	/**
	 * An empty prefix accepts every LogSinkPack of the category, which the watched-file test uses
	 * to collect all of them.
	 */
	static boolean isLog(Pack p, String category, String prefix) {
		return p instanceof LogSinkPack && category.equals(((LogSinkPack) p).category)
				&& ((LogSinkPack) p).content.startsWith(prefix);
	}

	/**
	 * Appends numbered CRI lines until one arrives; lines before the trace starts are not sent.
	 */
	static LogSinkPack appendUntilSent(String text) throws Exception {
		// Up to 90 rounds, each appending one numbered line and rescanning everything recorded so
		// far. The number keeps the lines distinct, while the prefix match accepts any of them.
		for (int i = 0; i < 90; i++) {
			append(containerLog, "2024-01-01T00:00:00.000000000Z stdout F " + text + " " + i);
			Thread.sleep(1000);
			for (Pack p : got) {
				if (isLog(p, "container_log", text))
					return (LogSinkPack) p;
			}
		}
		throw new AssertionError("no line '" + text + "' sent");
	}

	@Test
	public void containerLinesAreSentWithTheirContainerAndFollowedThroughRotation() throws Exception {
		LogSinkPack p = appendUntilSent("hello");
		assertEquals("shop", p.tags.getText("namespace"));
		assertEquals("web-1", p.tags.getText("pod"));
		assertEquals(ID, p.tags.getText("containerid"));
		assertEquals("web", p.tags.getText("containername"));
		assertEquals("stdout", p.tags.getText("stream"));
		assertEquals(7, p.pcode);

		// The kubelet renames the full file and starts a new one. The old one is longer than
		// everything written below, so nothing is read unless the new file is recognised.
		for (int i = 0; i < 100; i++)
			append(containerLog, "2024-01-01T00:00:00.000000000Z stdout F filler line " + i);
		// The pause gives the agent time to reach the end of the filler before the rename, so its
		// read position sits deep in the old file.
		Thread.sleep(2000);
		// The rename followed by createNewFile mimics rotation: the same path now names a new,
		// empty file.
		containerLog.renameTo(new File(containerLog.getPath() + ".1"));
		containerLog.createNewFile();
		Thread.sleep(2500);
		appendUntilSent("rotated");
	}

	@Test
	public void watchedFileSendsOnlyLinesHoldingAWord() throws Exception {
		// Waits for the agent's first pack and then 3 s more, so the watcher has started before
		// the lines below are appended.
		PodFixture.find(got, p -> true, 60000);
		Thread.sleep(3000);
		// Four lines in one write; with words ERROR and FATAL configured, only the second and
		// fourth should be sent.
		append(watched, "INFO started\nERROR disk full\ndebug skipped\nFATAL down");
		PodFixture.find(got, p -> isLog(p, "watchlog_app", "FATAL"), 30000);
		List<String> sent = new ArrayList<String>();
		for (Pack p : got) {
			if (isLog(p, "watchlog_app", ""))
				sent.add(((LogSinkPack) p).content);
		}
		// Comparing whole lists checks order and count, so a duplicate or a forwarded INFO or
		// debug line would fail.
		assertEquals(List.of("ERROR disk full", "FATAL down"), sent);

		// a line still being written is sent whole once its newline comes
		Files.writeString(watched.toPath(), "ERROR half", StandardOpenOption.APPEND);
		// 2.5 s is more than two 1 s check intervals, so the watcher sees the unfinished line at
		// least once before its end is written.
		Thread.sleep(2500);
		append(watched, "way");
		assertEquals("ERROR halfway", ((LogSinkPack) PodFixture.find(got, p -> isLog(p, "watchlog_app", "ERROR half"), 30000)).content);
	}

	@Test
	public void oversizedPackRaisesASystemLog() throws Exception {
		LogSinkPack p = (LogSinkPack) PodFixture.find(got,
				x -> x instanceof LogSinkPack && "#valvadexSysLog".equals(((LogSinkPack) x).category), 60000);
		// With net_send_max_bytes set to 200 at boot, a pack over the limit is reported as a
		// system log with this title.
		assertEquals("NEW_OVERFLOW", p.tags.getText("title"));
		assertTrue(p.content.startsWith("Too big data"));
	}
}
