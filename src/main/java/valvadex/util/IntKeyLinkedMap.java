package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An insertion-ordered map with int keys and an optional size cap (the oldest entry is dropped first).
 * Enumerations walk a snapshot, so the map may change while they are read.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedHashMap<Integer, V> table = new LinkedHashMap<Integer, V>();
	private int max;

	public IntKeyLinkedMap<V> setMax(int max) {
		synchronized (table) {
			this.max = max;
			// Trimming here means lowering the cap drops the oldest entries now, not at the next
			// put.
			trim();
		}
		return this;
	}

	/** Supplies the value for an unseen key in intern(); null stores nothing. */
	protected V create(int key) {
		return null;
	}

	public V intern(int key) {
		synchronized (table) {
			V v = table.get(key);
			// A stored null and a missing key look alike, so create() is called again each time.
			if (v == null) {
				v = create(key);
				if (v != null) {
					table.put(key, v);
					trim();
				}
			}
			return v;
		}
	}

	/** Returns the previous value, null if there was none. */
	public V put(int key, V value) {
		synchronized (table) {
			// Replacing a key keeps its first position, so it stays among the oldest for trimming.
			V old = table.put(key, value);
			trim();
			return old;
		}
	}

	public V get(int key) {
		synchronized (table) {
			return table.get(key);
		}
	}

	public Enumeration<V> values() {
		synchronized (table) {
			return Collections.enumeration(new ArrayList<V>(table.values()));
		}
	}

	private void trim() {
		if (max <= 0)
			return;
		Iterator<Integer> it = table.keySet().iterator();
		while (table.size() > max && it.hasNext()) {
			it.next();
			it.remove();
		}
	}
}
