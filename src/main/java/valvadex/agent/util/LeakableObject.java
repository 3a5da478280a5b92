/*
 * Registers itself with `LeakTracer` on construction and keeps its slot position; `close` clears
 * that slot so no error is reported for it.
 */
package valvadex.agent.util;

import valvadex.lang.step.Step;

public class LeakableObject {
	public LeakTracer parent;
	public int pidx;
	public ErrorData error;
	public LeakableObject(Error exception, int dbc, int service, long startTime, Step[] profile, boolean isStackTrace) {
		LeakTracer.add(this);
		this.error = new ErrorData(exception, dbc, service, profile, isStackTrace);
	}
	public void close() {
		this.parent.bucket[this.pidx] = null;
	}
}
