/*
 * Batches LogSinkPacks by project code, packs each batch into a ZipPack, compresses it and sends
 * it. A lazily started daemon thread drains the queue filled by add, and serializes each pack into
 * its project's SimpleProjectBuffer. All buffers are flushed when one buffer reaches
 * max_buffer_size, when a buffer's first pack is max_wait_time old, or when the queue yields
 * nothing. Batches for the agent's own project go through DataPackSender.send. Those for other
 * projects are sent one-way with their license hash, and only when that hash is non-zero. The
 * buffers are used only from this thread.
 */
package valvadex.agent.nodelog.logsink.zip;

import java.io.IOException;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.nodelog.logsink.SimpleProjectBuffer;
import valvadex.agent.util.ExceptionUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.RequestQueue;

public class ZipSendProxyThread extends Thread {

	private static ZipSendProxyThread instance;

	public static final synchronized ZipSendProxyThread getInstance() {
		if (instance == null) {
			instance = new ZipSendProxyThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LogSinkPack> queue = new RequestQueue<LogSinkPack>(ConfLogSink.logsink_queue_size);

	public void add(LogSinkPack p) {
		queue.put(p);
	}

	@Override
	public void run() {
		while (true) {
			// A null result, such as after a wait with nothing queued, flushes whatever is
			// buffered, so quiet periods still deliver data.
			LogSinkPack log = queue.get(ConfLogSink.max_wait_time);
			try {
				if (log != null) {
					append(log);
				} else {
					sendAndClear();
				}
			} catch (Throwable t) {
				debugLogsink(ExceptionUtil.getStack(t));
			}
		}
	}

	private LongKeyLinkedMap<SimpleProjectBuffer> pbcache = new LongKeyLinkedMap<SimpleProjectBuffer>() {
		@Override
		protected SimpleProjectBuffer create(long pcode) {
			int oid = SecurityMaster.getInstance().OID;
			return new SimpleProjectBuffer(pcode, oid);
		}
	};

	private void append(LogSinkPack p) throws  IOException {
		debugLogsink("appending " + p.toFormatString());
		// intern makes a buffer through create below for a pcode it has not seen, so each project
		// gets its own buffer.
		SimpleProjectBuffer projectBuffer = pbcache.intern(p.pcode);
		// The oid of the latest pack is used for the whole batch.
		projectBuffer.oid = p.oid;
		projectBuffer.buffer.write(DataOutputX.toBytes(p));
		projectBuffer.packCount++;

		// The first pack only checks size, because it sets the start time. Example with
		// max_wait_time 5000: the first pack arrives at time 1000, and a later pack at time 6000
		// gives 5000 >= 5000, which triggers a flush.
		if (projectBuffer.first_time == 0) {
			projectBuffer.first_time = p.time;
			if (projectBuffer.buffer.size() >= ConfLogSink.max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (projectBuffer.buffer.size() >= ConfLogSink.max_buffer_size
					|| (p.time - projectBuffer.first_time) >= ConfLogSink.max_wait_time) {
				sendAndClear();
			}
		}
	}

	private void debugLogsink(String message) {
		if (ConfLogSink.debug_logsink_zip_enabled) {
			Logger.println("LogSink zip debug ", message);
		}
	}

	private void sendAndClear() {
		Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<SimpleProjectBuffer>> entries = pbcache.entries();
		while(entries.hasMoreElements()) {
			LongKeyLinkedMap.LongKeyLinkedEntry<SimpleProjectBuffer> en = entries.nextElement();
			sendAndClear(en.getValue());
		}
	}

	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	
	private void sendAndClear(SimpleProjectBuffer projectBuffer) {
		debugLogsink("sendAndClear pcode:" + projectBuffer.pcode + " packCount:" + projectBuffer.packCount+"bufferSize="+projectBuffer.buffer.size());
		// Buffers that are empty, including ones flushed earlier and not refilled, are skipped, so
		// no empty ZipPack is sent.
		if (projectBuffer.buffer.size() == 0)
			return;
		// zip
		ZipPack p = new ZipPack();
		p.pcode = projectBuffer.pcode;
		p.oid = projectBuffer.oid;
		p.time = System.currentTimeMillis();
		p.recordCount = projectBuffer.packCount;
		p.records = projectBuffer.buffer.toByteArray();
		doZip(p);

		 if(p.pcode == secuMaster.PCODE) {
			 DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		 } else {
			 long licenseHash = ProjectNamespaceHelper.getInstance().getLicenseHash(p.pcode);
			 if(licenseHash != 0) {		 
				 DataPackSender.sendOneway(p.pcode, p.getPackType(), DataOutputX.toBytes(p), licenseHash);
			 }
			 debugLogsink(AnsiPrint.green("Zip licenseHash=" + licenseHash + " pcode=" + p.pcode + " status=" + p.status + " records=" + p.recordCount 
					 + " | " + projectBuffer.buffer.size() + "=>" + p.records.length));
		 }

		// The reset runs after either branch, so a batch not sent for lack of a license hash is
		// discarded rather than retried.
		projectBuffer.buffer.reset();
		projectBuffer.first_time = 0;
		projectBuffer.packCount = 0;
	}

	private void doZip(ZipPack p) {
		// A non-zero status is a codec id set below, so records are never compressed twice.
		if (p.status != 0)
			return;
		// Batches smaller than logsink_zip_min_size are sent uncompressed, with status left at 0.
		if (p.records.length < ConfLogSink.logsink_zip_min_size)
			return;

		// Reading the codec once keeps the id and the compressed bytes from the same codec, even
		// if ZipModLoader swaps zipImpl meanwhile.
		ZipMod z = ZipModLoader.zipImpl;
		p.status = z.id();
		p.records = z.compress(p.records);
	}

}
