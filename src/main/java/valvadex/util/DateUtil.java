package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/** Server clock minus local clock, set by setServerTime. */
	private static volatile long delta;

	/** The local clock corrected to the server's. */
	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	/** The uncorrected local clock, for measuring intervals. */
	public static long systime() {
		return System.currentTimeMillis();
	}

	public static String timestamp() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(new Date(currentTime()));
	}

	/** factor 1.0 takes the server's offset in full; smaller values move toward it partly. */
	public static void setServerTime(long serverTime, double factor) {
		long target = serverTime - System.currentTimeMillis();
		// Example: delta 0, target 1000 and factor 0.5 give delta 500; a second identical call
		// gives 750.
		delta = delta + (long) ((target - delta) * factor);
	}
}
