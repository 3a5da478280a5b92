/*
 * Sums long and float inputs in separate totals. asValue reports the long total if any long was
 * added, else the float total, else an empty TextValue.
 */
package valvadex.agent.counter.task;

import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

public class NumberAggr {
	Long longValue;
	Float floatValue;

	public void add(long lv) {
		if (longValue == null) {
			longValue = new Long(lv);
		} else {
			longValue += lv;
		}
	}

	public void add(float fv) {
		if (floatValue == null) {
			floatValue = new Float(fv);
		} else {
			floatValue += fv;
		}
	}

	/**
	 * For example, add(2L) then add(3.5f) returns LongValue 2, and the float is ignored.
	 */
	public Value asValue() {
		if (longValue != null) {
			return new LongValue(longValue.longValue());
		} else if (floatValue != null) {
			return new FloatValue(floatValue.floatValue());
		} else {
			return new TextValue();
		}
	}
}
