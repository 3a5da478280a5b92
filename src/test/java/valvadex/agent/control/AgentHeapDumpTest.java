/*
 * Makes a heap dump under a temporary home, lists it, and downloads it through an H2 callback,
 * checking the chunk counts and the bytes. A second test downloads a sparse file just over 2 GiB
 * and counts the bytes sent.
 */
package valvadex.agent.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;

/**
 * No control request reaches AgentHeapDump (ControlHandler has no case for it), so the job is
 * driven directly.
 */
public class AgentHeapDumpTest {

	@Test
	public void dumpIsMadeListedAndDownloadedInChunks() throws Exception {
		File home = AgentHarness.home();
		// The first call returns null; a second call made right after it gets a message starting
		// with "please wait".
		assertNull(AgentHeapDump.callHeapDump(new ParamPack()));
		assertTrue(AgentHeapDump.callHeapDump(new ParamPack()).startsWith("please wait"));

		// The dump is the only file in home/dump.
		File dump = new File(home, "dump").listFiles()[0];
		String name = dump.getName();
		MapValue list = AgentHeapDump.listHeapDump();
		assertEquals("[" + name + "]", list.get("name").toString());
		assertEquals("[" + dump.length() + "]", list.get("size").toString());

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		// chunks[0] counts the data calls (more is true) and chunks[1] the closing call (more is
		// false).
		final int[] chunks = { 0, 0 };
		AgentHeapDump.downloadHeapDump(name, new H2<Boolean, byte[]>() {
			public void process(Boolean more, byte[] b) {
				if (more) {
					chunks[0]++;
					got.write(b, 0, b.length);
				} else {
					chunks[1]++;
				}
			}
		});
		// Data comes in 2 MiB chunks, rounded up: e.g. 5 MiB gives (5242880 + 2097151) / 2097152 =
		// 3.
		assertEquals((dump.length() + 0x1fffff) / 0x200000, chunks[0]);
		assertEquals(1, chunks[1]);
		assertArrayEquals(Files.readAllBytes(dump.toPath()), got.toByteArray());
		dump.delete();
	}

	@Test
	public void dumpPastTwoGigabytesIsSentToItsEnd() throws Exception {
		final File dump = new File(AgentHarness.home(), "dump/big.hprof");
		dump.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(dump, "rw")) {
			// 2^31 + 10 bytes is just past the largest int.
			f.setLength(0x80000000L + 10);
		}
		final long[] sent = { 0 };
		AgentHeapDump.downloadHeapDump(dump.getName(), new H2<Boolean, byte[]>() {
			public void process(Boolean more, byte[] b) {
				// Fails as soon as the running total passes the file length; the assert below then
				// requires the total to reach the length exactly.
				if (more && (sent[0] += b.length) > dump.length())
					throw new IllegalStateException("sent past the end");
			}
		});
		dump.delete();
		assertEquals(0x80000000L + 10, sent[0]);
	}
}
