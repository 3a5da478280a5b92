/*
 * Runs a single daemon worker that takes queued LineLog records, turns each into a LogSinkPack
 * tagged with its level, namespace, container and pod, and sends it. Producers call add. The
 * worker, started lazily by getInstance, blocks on the queue and handles one record at a time.
 * When zipping is enabled, packs go to ZipSendProxyThread for batching. Otherwise they go through
 * the namespace helper, with a direct send as the fallback.
 */
package valvadex.agent.nodelog.logsink;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.nodelog.logsink.zip.ZipSendProxyThread;
import valvadex.agent.util.ExceptionUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.RequestQueue;

public class LogSenderThread extends Thread {

	private static LogSenderThread instance;

	public static final synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setName("LogSender");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_queue_size);

	@Override
	public void run() {
		// Registers a config listener, so a changed queue size resizes the live queue without
		// restarting the thread.
		ConfObserver.add(LogSenderThread.class.getName(), new Runnable() {
			@Override
			public void run() {
				queue.setCapacity(ConfLogSink.logsink_queue_size);
			}
		});

		while (true) {
			LineLog log = queue.get();
			try {
				process(log);
			} catch (Throwable e) {
				debugLogsink(ExceptionUtil.getStack(e));
			}
		}

	}

	private void debugLogsink(String message) {
		if (ConfLogSink.debug_logsink_enabled) {
			Logger.println("LogSink debug ", message);
		}
	}

	private void process(LineLog log) {
		LogSinkPack p = SenderUtil.create(log.namespace, log.category, log.line, log.content);
		if (p == null)
			return;

		if (log.level != null) {
			p.tags.put("level", log.level);
		}

		if (log.namespace != null) {
			p.tags.put("namespace", log.namespace);
		}

		if (log.containerid != null) {
			p.tags.put("containerid", log.containerid);
		}

		if (log.containerName != null) {
			p.tags.put("containername", log.containerName);
		}

		if (log.pod != null) {
			p.tags.put("pod", log.pod);
		}

		if (log.tags != null) {
			p.tags.putAll(log.tags);
		}

		if (ConfLogSink.logsink_zip_enabled) {
			ZipSendProxyThread.getInstance().add(p);
		} else {
			Logger.println("ProjectNamespaceHelper-before");
			// When the namespace helper reports that it did not send the pack, the pack is sent
			// directly under this agent's OID.
			if(!ProjectNamespaceHelper.getInstance().send(log.namespace, p)){
				DataPackSender.send(SecurityMaster.getInstance().OID, p.getPackType(), DataOutputX.toBytes(p));
			}
		}
	}

	public void add(LineLog log) {
		queue.put(log);
	}
}
