/*
 * Helpers for throwables: getStack renders a full stack trace as text ("null" for null),
 * printStackTrace logs it under EXCEPTION, and ignore swallows it.
 */
package valvadex.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import valvadex.agent.Logger;

public class ExceptionUtil {

	public static String getStack(Throwable t) {
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * For failures that are expected and need no report.
	 */
	public static void ignore(Throwable t) {
	}

	public static void printStackTrace(Throwable t) {
		Logger.println("EXCEPTION", t);
	}
}
