package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * An insertion-ordered map with long keys. Enumerations walk a snapshot, so the map may change
 * while they are read.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> table = new LinkedHashMap<Long, V>();

	/** Supplies the value for an unseen key in intern(); null stores nothing. */
	protected V create(long key) {
		return null;
	}

	public V intern(long key) {
		synchronized (table) {
			V v = table.get(key);
			if (v == null) {
				// A stored null and a missing key look alike, so create() runs again for such a
				// key.
				v = create(key);
				if (v != null)
					table.put(key, v);
			}
			return v;
		}
	}

	public V put(long key, V value) {
		synchronized (table) {
			return table.put(key, value);
		}
	}

	public V get(long key) {
		synchronized (table) {
			return table.get(key);
		}
	}

	public boolean containsKey(long key) {
		synchronized (table) {
			return table.containsKey(key);
		}
	}

	public Enumeration<LongKeyLinkedEntry<V>> entries() {
		// Filled under the lock, then enumerated after it, so callers walk a copy without holding
		// the lock.
		ArrayList<LongKeyLinkedEntry<V>> list = new ArrayList<LongKeyLinkedEntry<V>>();
		synchronized (table) {
			for (V v : table.values()) {
				list.add(new LongKeyLinkedEntry<V>(v));
			}
		}
		return Collections.enumeration(list);
	}

	/**
	 * Carries only the value, not the key.
	 */
	public static class LongKeyLinkedEntry<V> {
		private final V value;

		public LongKeyLinkedEntry(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}
	}
}
