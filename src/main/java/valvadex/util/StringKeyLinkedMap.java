/*
 * Wraps a LinkedHashMap so that every access locks the inner table. A positive max is applied by
 * trim after each insert. keys, values and entries copy the data while the lock is held, and
 * enumerate the copy after it is released.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An insertion-ordered map with an optional size cap (the oldest entry is dropped first).
 * Enumerations walk a snapshot, so the map may change while they are read.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> table = new LinkedHashMap<String, V>();
	/**
	 * Zero or less means no cap.
	 */
	private int max;

	public StringKeyLinkedMap<V> setMax(int max) {
		synchronized (table) {
			this.max = max;
			// Trims at once, so lowering the cap drops the oldest entries right away.
			trim();
		}
		return this;
	}

	/** Supplies the value for an unseen key in intern(); null stores nothing. */
	protected V create(String key) {
		return null;
	}

	public V intern(String key) {
		synchronized (table) {
			V v = table.get(key);
			// A key mapped to null also counts as unseen, so create is called for it.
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

	public V put(String key, V value) {
		synchronized (table) {
			// An existing key keeps its place, so it is not protected from trimming; putLast moves
			// it to the newest end instead.
			V old = table.put(key, value);
			trim();
			return old;
		}
	}

	/** Stores the entry at the newest end. */
	public V putLast(String key, V value) {
		synchronized (table) {
			// Removing first sends the key to the end of insertion order when it is put back.
			V old = table.remove(key);
			table.put(key, value);
			trim();
			return old;
		}
	}

	public V get(String key) {
		synchronized (table) {
			return table.get(key);
		}
	}

	public boolean containsKey(String key) {
		synchronized (table) {
			return table.containsKey(key);
		}
	}

	public V remove(String key) {
		synchronized (table) {
			return table.remove(key);
		}
	}

	public int size() {
		synchronized (table) {
			return table.size();
		}
	}

	public void clear() {
		synchronized (table) {
			table.clear();
		}
	}

	public String[] keyArray() {
		synchronized (table) {
			return table.keySet().toArray(new String[table.size()]);
		}
	}

	public V[] valueArray(V[] arr) {
		synchronized (table) {
			return table.values().toArray(arr);
		}
	}

	public StringEnumer keys() {
		// Enumerates a key copy, so later changes to the map do not show up in it.
		final String[] k = keyArray();
		return new StringEnumer() {
			int i;

			public boolean hasMoreElements() {
				return i < k.length;
			}

			public String nextString() {
				return k[i++];
			}
		};
	}

	public Enumeration<V> values() {
		synchronized (table) {
			return Collections.enumeration(new ArrayList<V>(table.values()));
		}
	}

	public Enumeration<StringKeyLinkedEntry<V>> entries() {
		ArrayList<StringKeyLinkedEntry<V>> list = new ArrayList<StringKeyLinkedEntry<V>>();
		synchronized (table) {
			// Entries are copied while the lock is held, so the enumeration shows one consistent
			// state.
			for (java.util.Map.Entry<String, V> e : table.entrySet()) {
				list.add(new StringKeyLinkedEntry<V>(e.getKey(), e.getValue()));
			}
		}
		return Collections.enumeration(list);
	}

	private void trim() {
		if (max <= 0)
			return;
		Iterator<String> it = table.keySet().iterator();
		// With max 2 and keys a, b, c, only a is dropped, leaving b and c.
		while (table.size() > max && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public String toString() {
		synchronized (table) {
			return table.toString();
		}
	}

	public static class StringKeyLinkedEntry<V> {
		private final String key;
		private final V value;

		public StringKeyLinkedEntry(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
