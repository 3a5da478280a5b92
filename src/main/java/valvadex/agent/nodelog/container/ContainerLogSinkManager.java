package valvadex.agent.nodelog.container;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.nodelog.logsink.LineLog;
import valvadex.agent.nodelog.logsink.LogSenderThread;
import valvadex.agent.nodelog.logsink.SimpleFileTrace;
import valvadex.lang.H1;
import valvadex.util.ThreadUtil;

/**
 * Follows the kubelet log file of each container that passed the log filter and sends its lines
 * through LogSenderThread.
 */
public class ContainerLogSinkManager extends Thread {
	public static final String CATEGORY = "container_log";

	private static ContainerLogSinkManager instance;

	/**
	 * The first call starts the daemon thread, which polls once a second.
	 */
	public static synchronized ContainerLogSinkManager getInstance() {
		if (instance == null) {
			instance = new ContainerLogSinkManager();
			instance.setName("ContainerLogSink");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private Map<String, SimpleFileTrace> traces = new HashMap<String, SimpleFileTrace>();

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

	private void process() {
		// With both streams off, every trace is dropped, so turning one back on starts new traces.
		if (!ConfLogSink.logsink_stdout_enabled && !ConfLogSink.logsink_stderr_enabled) {
			traces.clear();
			return;
		}
		// Rebuilt on each pass, so traces of containers that are gone are dropped.
		Map<String, SimpleFileTrace> now = new HashMap<String, SimpleFileTrace>();
		for (final ContainerSpec cs : ContainerPods.getFilteredContainerList()) {
			// Without an id or a first name no log path can be formed, so the container is
			// skipped.
			if (cs.id == null || cs.names.getFirst() == null)
				continue;
			final String name = cs.names.getFirst().value;
			// The kubelet names it <pod>_<namespace>_<container>-<id>.log, the identifier the log
			// filter matches.
			String path = logDir() + "/" + cs.podname + "_" + cs.namespace + "_" + name + "-" + cs.id + ".log";
			SimpleFileTrace trace = traces.get(path);
			// A file that was missing so far is read as a new one, from its start.
			if (trace == null || trace.getCurrentFileKey() == null) {
				trace = new SimpleFileTrace(path);
			} else {
				// A file key different from the one being read means the file was rotated, so the
				// trace moves to the new file.
				Object key = trace.getFileKey();
				if (key != null && !key.equals(trace.getCurrentFileKey())) {
					trace.updateRotatedTrace();
				}
			}
			now.put(path, trace);
			trace.getMore(new H1<LineLog>() {
				public void process(LineLog log) throws Exception {
					String stream = log.tags.getText("stream");
					// A line is dropped when its stream's switch is off; any stream other than
					// stderr counts as stdout.
					if ("stderr".equals(stream) ? !ConfLogSink.logsink_stderr_enabled : !ConfLogSink.logsink_stdout_enabled)
						return;
					// For example, a 5000-character line with a size of 4096 keeps its first 4096
					// characters.
					if (log.content.length() > ConfLogSink.logsink_line_size)
						log.content = log.content.substring(0, ConfLogSink.logsink_line_size);
					log.category = CATEGORY;
					log.pod = cs.podname;
					log.namespace = cs.namespace;
					log.containerid = cs.id;
					log.containerName = name;
					LogSenderThread.getInstance().add(log);
				}
			});
		}
		traces = now;
	}

	/**
	 * kubelet_root_dir replaces /var/log when set; both sit under the host path prefix.
	 */
	private static String logDir() {
		String root = ConfLogSink.kubelet_root_dir;
		if (root == null || root.length() == 0)
			root = "/var/log";
		String prefix = Configure.getInstance().host_path_prefix;
		// For example, a prefix of /host and no root give /host/var/log/containers.
		return (prefix == null ? "" : prefix) + root + "/containers";
	}
}
