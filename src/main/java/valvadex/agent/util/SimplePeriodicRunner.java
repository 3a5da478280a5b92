/*
 * Runs a handler at most once per interval, always on the first call.
 */
package valvadex.agent.util;

import valvadex.lang.H1;
import valvadex.util.DateUtil;

public class SimplePeriodicRunner {

	private long interval;
	private long lastRun;

	public SimplePeriodicRunner(long interval) {
		this.interval = interval;
		this.lastRun = 0;
	}
	
	public SimplePeriodicRunner() {}

	public SimplePeriodicRunner run(H1<Long> handler) throws Exception {
		long now = DateUtil.now();
		if (this.lastRun == 0 || now - lastRun >= interval) {
			lastRun = now;
			// The time passed to the handler is rounded down to a multiple of the interval; for
			// example, interval 60000 and now 125000 give 120000.
			handler.process(now/interval*interval);
		}
		return this;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}

}
