package valvadex.agent.util;

import valvadex.lang.step.Step;

/**
 * What a leaked object reports: the error made where it was opened, its hashes and its steps.
 */
public class ErrorData {
	public Error error;
	public int dbc;
	public int service;
	/**
	 * May be null; AsyncRunner then reports zero steps.
	 */
	public Step[] profile;
	/**
	 * When false, only error.toString() is sent, not the stack.
	 */
	public boolean isStackTrace;

	public ErrorData(Error error, int dbc, int service, Step[] profile, boolean isStackTrace) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = profile;
		this.isStackTrace = isStackTrace;
	}
}
