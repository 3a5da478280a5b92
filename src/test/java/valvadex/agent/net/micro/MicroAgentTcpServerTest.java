/*
 * Drives the agent's micro-agent TCP listener over a real socket. Each request is a MapValue
 * framed as a 2-byte marker plus a length-prefixed body, and each reply comes back in the same
 * framing. One agent is booted for the whole class, with a container's stats.json written through
 * PodFixture and a MasterAgentStub receiving node registrations. The tests cover the container CPU
 * and memory query, tag-count and log uploads reaching the collector, and how the listener treats
 * a wrong marker, an oversized length and a frame split across writes.
 */
package valvadex.agent.net.micro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.PodFixture;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.IntArray;
import valvadex.lang.value.MapValue;
import valvadex.stubs.Collector;
import valvadex.stubs.MasterAgentStub;

/**
 * A micro agent's socket against the agent booted with the container helper and Kubernetes API
 * stand-ins (see PodFixture for the environment it needs).
 */
public class MicroAgentTcpServerTest {
	static final String ID = "c3".repeat(32);
	static File helper;
	static Collector collector;
	static int port;
	static MasterAgentStub master;

	@BeforeClass
	public static void boot() throws Exception {
		// The returned directory is where per-container files are written, under ID, by stats and
		// by the log-upload test.
		helper = PodFixture.start(new String[] { "shop", "web-1", "web", ID });
		// A first sample of 1 s of CPU is in place before boot, so every later call to stats only
		// makes the counter grow.
		stats(1);
		port = PodFixture.freePort();
		master = new MasterAgentStub(Files.createTempDirectory("master").toFile(), new File("absent"), 0);
		collector = AgentHarness.boot(7, "NODE_NAME=test-node", "node_listen_port=" + port,
				"master_agent_host=127.0.0.1", "master_agent_port=" + master.start());
	}

	/**
	 * Builds stats.json with total and user CPU set to cpuSeconds in nanoseconds by appending nine
	 * zeros, e.g. 3 becomes 3000000000. The memory figures stay fixed, so the memory assertion has
	 * known inputs.
	 */
	static void stats(long cpuSeconds) throws Exception {
		PodFixture.write(helper, ID + "/stats.json", """
				{"cpu_stats":{"cpu_usage":{"total_usage":%d000000000,"usage_in_kernelmode":0,"usage_in_usermode":%d000000000},
				 "throttling_data":{"periods":10,"throttled_periods":1,"throttled_time":1000}},
				 "memory_stats":{"usage":104857600,"max_usage":209715200,"limit":536870912,"failcnt":0,
				  "stats":{"total_rss":52428800,"inactive_file":1048576}}}""".formatted(cpuSeconds, cpuSeconds));
	}

	/**
	 * Retries refused connections every 100 ms, giving the listener about 60 s (601 tries) to come
	 * up after boot. Once connected, reads time out after 10 s, so a missing reply fails the test
	 * instead of hanging it.
	 */
	static Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(10000);
				return s;
			} catch (java.net.ConnectException e) {
				if (i > 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/**
	 * The marker is followed by the body as written by writeIntBytes; reply below reads the same
	 * shape back as a 4-byte length and then that many bytes.
	 */
	static byte[] frame(int marker, byte[] body) {
		return new DataOutputX().writeShort(marker).writeIntBytes(body).toByteArray();
	}

	static MapValue reply(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The reply must carry the same marker; a different one fails here rather than letting the
		// body be misread.
		assertEquals(0xcafe, in.readUnsignedShort());
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return (MapValue) new DataInputX(b).readValue();
	}

	static MapValue request(MapValue req) throws Exception {
		try (Socket s = connect()) {
			// One connection per request; try-with-resources closes it after the reply is read.
			s.getOutputStream().write(frame(0xcafe, DataOutputX.toBytes(req)));
			return reply(s);
		}
	}

	@Test
	public void agentIsListedAndGetsItsContainersCpuAndMemory() throws Exception {
		MapValue req = new MapValue();
		req.put("oid", 4321);
		req.put("container_id", ID);
		MapValue r = null;
		// the CPU rate needs two samples of a growing counter
		for (int n = 2; n < 60; n++) {
			// Each pass raises the counter by one more second, from 2 up to 59, about a second
			// apart, and the loop stops at the first reply with a positive rate.
			stats(n);
			r = request(req);
			if (r.getFloat("cpu") > 0)
				break;
			Thread.sleep(1000);
		}
		assertTrue(r.getBoolean("ok"));
		assertTrue(r.getFloat("cpu") > 0);
		boolean v2 = new File("/sys/fs/cgroup/cgroup.controllers").exists();
		// Under cgroup v2 the reported memory is usage less inactive_file (104857600 − 1048576 =
		// 103809024); under v1 it is total_rss, 52428800.
		assertEquals(v2 ? 104857600L - 1048576L : 52428800L, r.getLong("memory"));
		// Neither quota nor period appears in stats.json, so these values come from somewhere
		// other than the stats written above.
		assertEquals(500L, r.getLong("cpu_quota"));
		assertEquals(100000L, r.getLong("cpu_period"));
		assertNotNull(MicroAgentTable.getInstance().getByContainer(ID));

		// the node then registers its micro agents with the master agent
		boolean listed = false;
		// Polls for about 10 s for any registration at the master stub whose micros array holds
		// 4321, the oid sent in the request above.
		for (int i = 0; i < 100 && !listed; i++) {
			Thread.sleep(100);
			for (MapValue v : master.registered.values())
				listed |= Arrays.stream(((IntArray) v.get("micros")).value).anyMatch(oid -> oid == 4321);
		}
		assertTrue(listed);
	}

	@Test
	public void uploadTagCountReachesTheCollector() throws Exception {
		MapValue req = new MapValue();
		req.put("oid", 4322);
		// The command, category, tags and fields set here are what the collector's TagCountPack is
		// checked for below.
		req.put("cmd", "uploadTagCount");
		req.put("category", "app_counter");
		MapValue tags = new MapValue();
		tags.put("service", "cart");
		req.put("tags", tags);
		MapValue fields = new MapValue();
		fields.put("count", 3);
		req.put("fields", fields);
		assertTrue(request(req).getBoolean("ok"));

		TagCountPack p = (TagCountPack) AgentHarness.await(collector,
				x -> x instanceof TagCountPack && "app_counter".equals(((TagCountPack) x).category), 30000);
		assertEquals("cart", p.tags.getText("service"));
		assertEquals(3, p.fields.getInt("count"));
	}

	@Test
	public void uploadLogsSendsTheContainersLastLines() throws Exception {
		// Two CRI lines on different streams; the expected log text keeps each line's timestamp
		// and message but not the stream or the F flag.
		PodFixture.write(helper, ID + "/container.log", "2024-01-01T00:00:00Z stdout F first\n"
				+ "2024-01-01T00:00:01Z stderr F second\n");
		MapValue req = new MapValue();
		req.put("oid", 4324);
		req.put("cmd", "uploadLogs");
		req.put("container_id", ID);
		req.put("time", 0L);
		MapValue tags = new MapValue();
		tags.put("txid", "t-1");
		req.put("tags", tags);
		assertTrue(request(req).getBoolean("ok"));

		TagCountPack p = (TagCountPack) AgentHarness.await(collector,
				x -> x instanceof TagCountPack && "container_log".equals(((TagCountPack) x).category), 30000);
		assertEquals("t-1", p.tags.getText("txid"));
		// The pack keeps the caller's txid tag and also carries taglog set to "1".
		assertEquals("1", p.tags.getText("taglog"));
		assertEquals("2024-01-01T00:00:00Z first\n2024-01-01T00:00:01Z second\n", p.fields.getText("log"));
	}

	@Test
	public void wrongMarkerOrOversizedLengthClosesTheConnection() throws Exception {
		try (Socket s = connect()) {
			// With a wrong marker the agent closes without replying, so the first read sees end of
			// stream (-1).
			s.getOutputStream().write(frame(0xbeef, new byte[4]));
			assertEquals(-1, s.getInputStream().read());
		}
		try (Socket s = connect()) {
			// Correct marker but a length one byte past 8 MiB, with no body sent; the agent must
			// close instead of waiting for the body.
			s.getOutputStream().write(new DataOutputX().writeShort(0xcafe).writeInt(8 * 1024 * 1024 + 1).toByteArray());
			assertEquals(-1, s.getInputStream().read());
		}
		// a frame that arrives in pieces is still read whole
		MapValue req = new MapValue();
		req.put("oid", 4323);
		byte[] b = frame(0xcafe, DataOutputX.toBytes(req));
		try (Socket s = connect()) {
			OutputStream out = s.getOutputStream();
			// Sends only 3 bytes (the marker and one byte of the length), pauses, then sends the
			// rest; getting a reply shows the server keeps reading until the frame is complete.
			out.write(b, 0, 3);
			out.flush();
			Thread.sleep(300);
			out.write(b, 3, b.length - 3);
			assertTrue(reply(s).getBoolean("ok"));
		}
	}
}
