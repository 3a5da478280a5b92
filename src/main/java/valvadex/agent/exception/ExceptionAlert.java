/*
 * Takes alert titles and messages from any caller, queues them in a bounded RequestQueue, and
 * drains that queue on one daemon thread that getInstance creates and starts. The run loop checks
 * the queue every 100 ms. CONTAINER_RUNTIME alerts get agent and cluster runtime tags and a match
 * or mismatch message, and are requeued after a 5 s wait while either runtime is still unknown.
 * NEW_OVERFLOW alerts are forwarded unchanged, and any other title is dequeued and dropped. Each
 * forwarded alert goes to sendValvadexSysLog.process, which applies its own silence window.
 */
package valvadex.agent.exception;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.nodelog.logsink.ValvadexSysLog;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that drains queued system-log alerts and forwards them through sendValvadexSysLog;
 * instances come only from getInstance.
 */
public class ExceptionAlert extends Thread {

	boolean bRun = true;

	private ExceptionAlert() {
	}

	private static ExceptionAlert instance;

	public static final String CONTAINER_RUNTIME = "CONTAINER_RUNTIME";

	public static final String NEW_OVERFLOW = "NEW_OVERFLOW";

	/**
	 * Synchronized so that concurrent first callers create and start only one thread; setDaemon
	 * must come before start, and as a daemon the thread does not keep the JVM alive.
	 */
	public static synchronized ExceptionAlert getInstance() {
		if (instance == null) {
			instance = new ExceptionAlert();
			instance.setName(ExceptionAlert.class.getName());
			instance.setDaemon(true);
			instance.start();
		}

		return instance;

	}

	/**
	 * This queue is shared between alert callers, which add to it, and the run thread, which
	 * removes from it; its capacity is read from Configure when getInstance first builds the
	 * instance.
	 */
	private RequestQueue<ValvadexSysLog> buffer = new RequestQueue<ValvadexSysLog>(
			Configure.getInstance().exception_alert_buffer_size);

	/**
	 * Drops the alert when valvadex_sys_log_runtime_enabled is false; queue errors are logged, never
	 * thrown to the caller.
	 */
	public void alert(String title, String message) {
		try {
			if (Configure.getInstance().valvadex_sys_log_runtime_enabled == false) {
				return;
			}

			ValvadexSysLog valvadexSysLog = new ValvadexSysLog();
			valvadexSysLog.title = title;
			valvadexSysLog.message = message;
			this.buffer.put(valvadexSysLog);
		} catch (Exception e) {
			Logger.red("error=" + e.getMessage());
		}
	}

	/**
	 * title 이외의 필드는 처리 하지 않음.
	 * 
	 * @param title
	 */
	public void alert(String title) {
		// The message is left at its default here; run only fills it in for CONTAINER_RUNTIME, and
		// a NEW_OVERFLOW alert is sent without one.
		try {
			if (Configure.getInstance().valvadex_sys_log_runtime_enabled == false) {
				return;
			}

			ValvadexSysLog valvadexSysLog = new ValvadexSysLog();
			valvadexSysLog.title = title;
			this.buffer.put(valvadexSysLog);
		} catch (Exception e) {
			Logger.red("error=" + e.getMessage());
		}
	}

	@Override
	public void run() {
		while (this.bRun) {
			if (this.buffer.size() > 0) {
				ValvadexSysLog valvadexSysLog = this.buffer.get();

				// title 기반으로 메시지 내용을 검증,보완등의 처리진행.
				if (valvadexSysLog.title.equals(CONTAINER_RUNTIME)) {
					String target = ValvadexNodeHelper.getClientInstallTargetContainerRuntime();
					String runtime = ValvadexNodeHelper.getContainerRuntime();

					// While either runtime is unknown the alert goes back to the tail of the queue
					// and is retried later; the 5 s sleep holds up draining of every other queued
					// alert.
					if (target == null || runtime == null) {
						ThreadUtil.sleep(5000L);
						this.buffer.put(valvadexSysLog);
						continue;
					}

					valvadexSysLog.setTag("container.runtime.agent", target);
					valvadexSysLog.setTag("container.runtime.cluster", runtime);

					// The comparison ignores case, so "containerd" against "CONTAINERD" counts as
					// a match and yields only the plain runtime message.
					if (target.equalsIgnoreCase(runtime) == false) {
						valvadexSysLog.message = "Warning: WatTap Agent installation error due to runtime mismatch! "
								+ "Agent runtime=" + target + ", User runtime=" + runtime
								+ ". This mismatch may prevent the agent from collecting performance data.";
					} else {
						valvadexSysLog.message = "Agent runtime=" + target + ", User runtime=" + runtime;
					}

					sendValvadexSysLog.process(valvadexSysLog);
				} else if (valvadexSysLog.title.equals(NEW_OVERFLOW)) {
					// Only these two titles are sent; an alert with any other title has already
					// been taken off the queue and is discarded.
					sendValvadexSysLog.process(valvadexSysLog);
				}
			}
			// This pause runs on every pass, even after an alert was handled, so at most about ten
			// alerts are drained per second.
			ThreadUtil.sleep(100L);
		}
	}

}
