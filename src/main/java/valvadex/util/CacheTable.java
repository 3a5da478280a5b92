package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map whose rows expire keepTime ms after their last put. Rows are ordered by last put, and
 * past maxRow the least recently put row is dropped.
 */
public class CacheTable<K, V> {
	private final LinkedHashMap<K, Row<V>> table = new LinkedHashMap<K, Row<V>>();
	private long keepTime;
	private int maxRow;

	public synchronized void setDefaultKeepTime(long ms) {
		this.keepTime = ms;
	}

	public synchronized void setMaxRow(int max) {
		this.maxRow = max;
	}

	public synchronized void put(K key, V value) {
		// Removed first so the key moves to the newest end. A plain put would keep the key's old
		// place in the order.
		table.remove(key);
		// With keepTime still 0, a row is dropped at the next clearExpiredItems.
		table.put(key, new Row<V>(value, System.currentTimeMillis() + keepTime));
		Iterator<K> it = table.keySet().iterator();
		// A maxRow of zero or less means no bound.
		while (maxRow > 0 && table.size() > maxRow) {
			// The least recently put rows are at the front of the iterator.
			it.next();
			it.remove();
		}
	}

	public synchronized V get(K key) {
		// Expired rows are still returned until clearExpiredItems runs.
		Row<V> r = table.get(key);
		return r == null ? null : r.value;
	}

	public synchronized Enumeration<K> keys() {
		return Collections.enumeration(new ArrayList<K>(table.keySet()));
	}

	public synchronized int size() {
		return table.size();
	}

	/** Drops every row whose keep time has passed. */
	public synchronized void clearExpiredItems() {
		long now = System.currentTimeMillis();
		Iterator<Row<V>> it = table.values().iterator();
		while (it.hasNext()) {
			if (it.next().expire <= now)
				it.remove();
		}
	}

	private static class Row<V> {
		final V value;
		final long expire;

		Row(V value, long expire) {
			this.value = value;
			this.expire = expire;
		}
	}
}
