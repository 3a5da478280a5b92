package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** An insertion-ordered long set with an optional size cap (the oldest is dropped first). */
public class LongLinkedSet {
	private final LinkedHashSet<Long> set = new LinkedHashSet<Long>();
	private int max;

	public synchronized LongLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized void put(long v) {
		set.add(v);
		Iterator<Long> it = set.iterator();
		// A max of zero or less means no cap; the oldest values go first.
		while (max > 0 && set.size() > max) {
			it.next();
			it.remove();
		}
	}
}
