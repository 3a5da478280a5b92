package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** An insertion-ordered int set with an optional size cap (the oldest is dropped first). */
public class IntLinkedSet {
	private final LinkedHashSet<Integer> set = new LinkedHashSet<Integer>();
	private int max;

	public synchronized IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean contains(int v) {
		return set.contains(v);
	}

	public synchronized void put(int v) {
		// Adding an existing value keeps its old place, so it can still be dropped first.
		set.add(v);
		Iterator<Integer> it = set.iterator();
		// A max of zero or less means no cap.
		while (max > 0 && set.size() > max) {
			it.next();
			it.remove();
		}
	}

	public synchronized void clear() {
		set.clear();
	}
}
