package valvadex.util;

import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

public class CastUtil {
	/** The number in a long, float or numeric text value; 0 for null or anything else. */
	public static long clong(Value v) {
		if (v instanceof LongValue)
			return ((LongValue) v).value;
		if (v instanceof FloatValue)
			return (long) ((FloatValue) v).value;
		if (v instanceof TextValue) {
			try {
				// Trimmed so padded text such as " 42 " parses; any failure, null text included,
				// gives 0.
				return Long.parseLong(((TextValue) v).value.trim());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public static int cint(Value v) {
		return (int) clong(v);
	}
}
