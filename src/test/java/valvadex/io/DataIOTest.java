/*
 * Exercises the DataOutputX/DataInputX binary codec for packs and values. roundTrip encodes a
 * pack, decodes it, and requires the same class, the same toString and byte-identical re-encoding;
 * each pack type the agent sends goes through it with filled and default fields. Other tests check
 * MapValue's typed getters after decoding, and that packs written back to back decode in sequence
 * with nothing left over. The last one checks that a block over the length limit or truncated
 * input raises DataIOException.
 */
package valvadex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.pack.sm.Cpu;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.Memory;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.lang.pack.sm.SMNetworkPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.IntArray;
import valvadex.lang.value.MapValue;

public class DataIOTest {

	/**
	 * Sets the common header fields, with a pcode beyond the int range and a negative oid, so
	 * errors in the width or sign of their encoding change the decoded text.
	 */
	private static <T extends AbstractPack> T id(T p) {
		p.pcode = 1234567890123L;
		p.oid = -42;
		p.onode = 7;
		p.time = 1700000000000L;
		return p;
	}

	/** Decodes toBytes(p): same class, same text and the same bytes again. */
	private static Pack roundTrip(Pack p) {
		byte[] b = DataOutputX.toBytes(p);
		Pack q = new DataInputX(b).readPack();
		assertEquals(p.getClass(), q.getClass());
		assertEquals(p.toString(), q.toString());
		// Re-encoding must give the same bytes, which catches a field that decodes but would be
		// written differently.
		assertArrayEquals(b, DataOutputX.toBytes(q));
		return q;
	}

	@Test
	public void everyPackTheAgentSendsRoundTrips() {
		ParamPack pp = id(new ParamPack());
		pp.id = 303;
		// Mixes a non-ASCII string, a null and a long, so text encoding and null handling are both
		// covered; the null reads back as null below.
		pp.put("text", "héllo").put("none", (String) null).put("n", 5L);
		MapValue sub = new MapValue();
		sub.put("on", true);
		sub.put("f", 1.5f);
		sub.put("ports", new IntArray(new int[] { 80, 443 }));
		pp.put("sub", sub);
		pp.newList("files").add("a").add(3L).add(new String[] { "b", "c" });
		pp.put("ok", new BooleanValue(true));
		pp.put("data", new BlobValue(new byte[] { 1, 2, 3 }));
		ParamPack pq = (ParamPack) roundTrip(pp);
		// The decoded pack's reponse() keeps id 303.
		assertEquals(303, pq.reponse().id);
		// The blob keeps value type 60 and its three bytes after decoding.
		assertEquals(60, pq.get("data").getValueType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobValue) pq.get("data")).value);
		assertNull(pq.getText("none"));

		KubeNodePack kn = id(new KubeNodePack());
		kn.container_id = 11;
		kn.host_ip = 0x7f000001;
		kn.listen_port = 6600;
		kn.starttime = 99;
		kn.sys_mem = 1L << 34;
		kn.sys_cores = 8;
		roundTrip(kn);

		SMBasePack base = id(new SMBasePack());
		base.os = 9;
		base.ip = 3;
		base.cpu = new Cpu();
		base.cpu.user = 12.5f;
		base.cpu.idle = 80f;
		base.memory = new Memory();
		base.memory.total = 1000;
		base.memory.available = 250;
		base.extra = new MapValue();
		base.extra.put("agentStartTime", 5L);
		SMBasePack bq = (SMBasePack) roundTrip(base);
		// pct is derived: 100 − idle 80 = 20 for the CPU, and (1000 − 250) / 1000 = 75 per cent
		// for memory.
		assertEquals(20f, bq.cpu.pct(), 0.001f);
		assertEquals(75f, bq.memory.pct(), 0.001f);
		// A pack with every optional part left unset must round-trip as well.
		roundTrip(id(new SMBasePack()));

		SMDiskPack dp = id(new SMDiskPack());
		Disk d = new Disk();
		d.count = 1;
		d.deviceId = -5;
		d.totalSpace = 1L << 40;
		d.readBps = 3.25f;
		d.inodeUsedPercent = 9.5f;
		// A default Disk next to a filled one covers zero-valued entries inside the array.
		dp.disks = new Disk[] { d, new Disk() };
		roundTrip(dp);

		SMNetworkPack np = id(new SMNetworkPack());
		Network n = new Network();
		n.desc = 77;
		n.hwAddr = "02:42:ac:11:00:02";
		n.errorOut = 4;
		n.trafficIn = 1024.5f;
		np.networks = new Network[] { n };
		roundTrip(np);

		TagCountPack tc = id(new TagCountPack());
		tc.category = "kube_pod_volume";
		tc.putTag("namespace", "default");
		tc.putTag("pid", 12);
		tc.put("used", 10L);
		tc.put("pct", 0.5f);
		roundTrip(tc);

		TextPack tp = id(new TextPack());
		tp.records.add(new TextPack.TextRec((byte) 21, 100, "/dev/sda"));
		// The second record carries a SqlParam instead of text, and its text reads back as null.
		tp.records.add(new TextPack.TextRec((byte) 5, 101, new TextPack.SqlParam(1, new byte[] { 9 }, new byte[0])));
		TextPack tq = (TextPack) roundTrip(tp);
		assertNull(tq.records.get(1).text);

		EventPack ev = id(new EventPack());
		ev.level = 30;
		ev.status = 2;
		ev.title = "NEW_OVERFLOW";
		ev.message = "too big";
		ev.setUuid();
		roundTrip(ev);

		ZipPack zp = id(new ZipPack());
		zp.status = 1;
		zp.recordCount = 2;
		zp.records = new byte[] { 4, 5, 6 };
		// The records are arbitrary bytes, not a real batch; only the pack's own encoding is
		// checked.
		roundTrip(zp);

		CounterPack1 cp = id(new CounterPack1());
		cp.pack_dropped = 17;
		roundTrip(cp);
		roundTrip(logSink("app", 1, "first line"));
	}

	@Test
	public void valuesRoundTripAndMapNumbersConvert() {
		MapValue m = new MapValue();
		m.put("b", (byte) 7);
		m.put("l", 3000000000L);
		m.put("f", 2.75f);
		m.put("t", "x");
		m.put("on", true);
		MapValue q = (MapValue) new DataInputX(DataOutputX.toBytes(m)).readValue();
		assertEquals(m.toString(), q.toString());
		// Getters convert between number types: byte 7 as int, a long beyond the int range as
		// float, and float 2.75 truncated to long 2. A missing key and a text value both give 0.
		assertEquals(7, q.getInt("b"));
		assertEquals(3000000000f, q.getFloat("l"), 1f);
		assertEquals(2, q.getLong("f"));
		assertEquals(0, q.getLong("missing"));
		assertEquals(0f, q.getFloat("t"), 0f);
		// Keys keep their insertion order after decoding.
		assertEquals("[b, l, f, t, on]", java.util.Arrays.toString(q.keyArray()));
	}

	private static LogSinkPack logSink(String category, long line, String content) {
		LogSinkPack p = id(new LogSinkPack());
		p.category = category;
		p.line = line;
		p.content = content;
		p.tags.put("namespace", "default");
		return p;
	}

	@Test
	public void backToBackLogSinkPacksReadOneAfterAnother() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			// Three packs are encoded separately and concatenated with no separator, so each
			// readPack must stop exactly at its pack's end.
			byte[] one = DataOutputX.toBytes(logSink("c" + i, i, "line " + i));
			buf.write(one, 0, one.length);
		}
		DataInputX in = new DataInputX(buf.toByteArray());
		for (int i = 0; i < 3; i++) {
			LogSinkPack p = (LogSinkPack) in.readPack();
			assertEquals("line " + i, p.content);
			assertEquals(i, p.line);
		}
		// Nothing is left over, so each read consumed exactly one pack.
		assertEquals(0, in.available());
	}

	@Test
	public void tooLongBlockAndShortInputRaiseDataIOException() {
		// A block of 10 bytes behind its length; readIntBytes's argument is the largest length
		// accepted, so 10 passes and 9 throws.
		byte[] b = new DataOutputX().writeIntBytes(new byte[10]).toByteArray();
		assertEquals(10, new DataInputX(b).readIntBytes(10).length);
		try {
			new DataInputX(b).readIntBytes(9);
			fail("a block over the maximum must be refused");
		} catch (DataIOException expected) {
		}
		try {
			// Two bytes cannot supply the eight that a long needs.
			new DataInputX(new byte[] { 0, 0 }).readLong();
			fail("truncated input must fail");
		} catch (DataIOException expected) {
		}
	}
}
