/*
 * Keeps one file trace per enabled watch id on a single daemon thread that wakes about once a
 * second. Each pass first rebuilds the id-to-watch map from the settings, reusing a watch whose
 * file is unchanged so its read position carries over, then polls each watch no more often than
 * its checkInterval. A poll starts a new trace when no current file key is held, follows a
 * rotation when the file key changed, and passes new lines through matches before queueing them on
 * LogSenderThread. With debug_watchlog on, every watch is logged at most once per
 * debug_watchlog_interval.
 */
package valvadex.agent.nodelog.watchlog;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.WatchLogConfig;
import valvadex.agent.nodelog.logsink.LineLog;
import valvadex.agent.nodelog.logsink.LogSenderThread;
import valvadex.agent.nodelog.logsink.SimpleFileTrace;
import valvadex.lang.H1;
import valvadex.util.ThreadUtil;

/**
 * Follows the files set as watchlog.<id>.file and sends the lines holding one of the id's words
 * (every line when none are set) under the category watchlog_<id>.
 */
public class WatchLogManager extends Thread {

	private static WatchLogManager instance;

	public static synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setName("WatchLog");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * State carried between passes for one id; lastCheck starts at 0, so a new watch is polled on
	 * its first pass.
	 */
	static class Watch {
		WatchLogConfig conf;
		SimpleFileTrace trace;
		long lastCheck;
	}

	private Map<String, Watch> watches = new HashMap<String, Watch>();
	private long lastDebug;

	public void run() {
		while (true) {
			ThreadUtil.sleep(1000);
			try {
				process();
			} catch (Throwable t) {
				Logger.println(this.getClass(), t);
			}
		}
	}

	private void process() throws Exception {
		// Settings are read again on each pass, so added, changed and removed ids apply live.
		final Map<String, Watch> now = new HashMap<String, Watch>();
		ConfLogSink.filterWatchdog(new H1<WatchLogConfig>() {
			public void process(WatchLogConfig c) {
				// ok() ignores enabled, so it is checked here.
				if (!c.enabled)
					return;
				Watch w = watches.get(c.logid);
				// A changed file path gets a fresh Watch and trace instead of continuing from the
				// old file's position.
				if (w == null || !w.conf.file.equals(c.file)) {
					w = new Watch();
					w.trace = new SimpleFileTrace(c.file);
				}
				w.conf = c;
				now.put(c.logid, w);
			}
		});
		watches = now;

		long time = System.currentTimeMillis();
		for (final Watch w : watches.values()) {
			if (time - w.lastCheck < w.conf.checkInterval)
				continue;
			w.lastCheck = time;
			Object key = w.trace.getFileKey();
			if (w.trace.getCurrentFileKey() == null) {
				w.trace = new SimpleFileTrace(w.conf.file);
			} else if (key != null && !key.equals(w.trace.getCurrentFileKey())) {
				w.trace.updateRotatedTrace();
			}
			w.trace.getMore(new H1<LineLog>() {
				public void process(LineLog log) {
					if (!matches(log.content, w.conf.words))
						return;
					log.category = "watchlog_" + w.conf.logid;
					LogSenderThread.getInstance().add(log);
				}
			});
		}

		if (ConfLogSink.debug_watchlog && time - lastDebug >= ConfLogSink.debug_watchlog_interval) {
			lastDebug = time;
			for (Watch w : watches.values()) {
				Logger.println("A0911", "watchlog " + w.conf.logid + " " + w.trace + " interval=" + w.conf.checkInterval);
			}
		}
	}

	/**
	 * Example: words {"ERROR", " "} accept "disk ERROR" and reject "ok", while words {" "} accept
	 * every line.
	 */
	private static boolean matches(String line, String[] words) {
		if (words == null)
			return true;
		boolean any = false;
		for (String word : words) {
			word = word.trim();
			if (word.length() == 0)
				continue;
			if (line.contains(word))
				return true;
			any = true;
		}
		// Blank words count as none set.
		return !any;
	}
}
