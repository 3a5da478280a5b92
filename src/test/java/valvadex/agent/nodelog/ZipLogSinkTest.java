/*
 * Boots the agent with zipping on and logsink_zip_min_size=300, feeds a watched file, and checks
 * the ZipPacks it emits. A small batch goes out with status 0 and plain records, and a batch past
 * the minimum goes out with status 1 and gzip-compressed records. In both cases the records hold
 * recordCount LogSinkPacks written back to back.
 */
package valvadex.agent.nodelog;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.PodFixture;
import valvadex.io.DataInputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ZipPack;

public class ZipLogSinkTest {

	static ZipPack zipOf(List<Pack> got, byte status) throws InterruptedException {
		// Returns the first recorded ZipPack with the given status within 30 s; below, status 0 is
		// read as plain bytes and status 1 as gzip.
		return (ZipPack) PodFixture.find(got, p -> p instanceof ZipPack && ((ZipPack) p).status == status, 30000);
	}

	@Test
	public void linesAreBatchedAndZippedOncePastTheMinimumSize() throws Exception {
		File watched = File.createTempFile("app", ".log");
		List<Pack> got = PodFixture.record(AgentHarness.boot(7, "logsink_enabled=true", "logsink_zip_min_size=300",
				"watchlog.app.file=" + watched, "watchlog.app.enabled=true", "watchlog.app.check_interval=1000"));
		// Waits for the agent's first pack and then 3 s, so the watcher is running before the file
		// grows.
		PodFixture.find(got, p -> true, 60000);
		Thread.sleep(3000);

		Files.writeString(watched.toPath(), "one short line\n", StandardOpenOption.APPEND);
		ZipPack small = zipOf(got, (byte) 0);
		assertEquals(1, small.recordCount);
		assertEquals("one short line", ((LogSinkPack) new DataInputX(small.records).readPack()).content);

		// 20 lines of 30 characters give about 600 bytes of content, past the 300-byte minimum.
		Files.writeString(watched.toPath(), "a longer line that is repeated\n".repeat(20), StandardOpenOption.APPEND);
		ZipPack big = zipOf(got, (byte) 1);
		assertEquals(20, big.recordCount);
		// The status 1 records are gzip, so they are inflated before the packs are read one after
		// another.
		DataInputX in = new DataInputX(new GZIPInputStream(new ByteArrayInputStream(big.records)).readAllBytes());
		for (int i = 0; i < 20; i++) {
			assertEquals("a longer line that is repeated", ((LogSinkPack) in.readPack()).content);
		}
	}
}
