package valvadex.util;

import java.util.LinkedHashSet;

/** An insertion-ordered string set; equal when it holds the same strings in the same order. */
public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized void put(String v) {
		set.add(v);
	}

	public synchronized String[] getArray() {
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Each side is read under its own lock in turn, so a put on either set between the two reads
	 * can make the result stale.
	 */
	public boolean equals(Object o) {
		return o instanceof StringLinkedSet && java.util.Arrays.equals(getArray(), ((StringLinkedSet) o).getArray());
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(getArray());
	}
}
