/*
 * Measures the milliseconds elapsed since the object was created.
 */
package valvadex.util;

public class StopWatch {
	private final long start = System.currentTimeMillis();

	/** Milliseconds since construction. */
	public long getTime() {
		return System.currentTimeMillis() - start;
	}
}
