/*
 * Turns each ErrorData that the SingletonProcess base hands to process into a ValvadexSysLog and
 * passes it to sendValvadexSysLog, while getInstance lazily builds the one shared runner.
 */
package valvadex.agent.util;

import valvadex.agent.exception.sendValvadexSysLog;
import valvadex.agent.nodelog.logsink.ValvadexSysLog;
import valvadex.exec.SingletonProcess;

/**
 * Reports leaked objects off the finalizer thread, as system logs.
 */
public class AsyncRunner extends SingletonProcess<ErrorData> {
	private static AsyncRunner instance;

	/**
	 * Synchronized so that two first callers cannot build two runners.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
		}
		return instance;
	}

	private AsyncRunner() {
		super("AsyncRunner", true, 100);
	}

	protected void process(ErrorData e) {
		ValvadexSysLog log = new ValvadexSysLog();
		log.title = e.error.toString();
		log.message = e.isStackTrace ? ExceptionUtil.getStack(e.error) : e.error.toString();
		log.setTag("dbc", Integer.toString(e.dbc));
		log.setTag("service", Integer.toString(e.service));
		// A null profile is reported as 0 steps rather than failing.
		log.setTag("steps", Integer.toString(e.profile == null ? 0 : e.profile.length));
		sendValvadexSysLog.process(log);
	}
}
