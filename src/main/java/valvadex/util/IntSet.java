/*
 * Holds distinct ints behind synchronized methods and copies them out as an array.
 */
package valvadex.util;

import java.util.HashSet;

public class IntSet {
	private final HashSet<Integer> set = new HashSet<Integer>();

	public synchronized void put(int v) {
		set.add(v);
	}

	public synchronized int[] toArray() {
		int[] out = new int[set.size()];
		int i = 0;
		// The array follows HashSet iteration order, not the order of insertion.
		for (int v : set) {
			out[i++] = v;
		}
		return out;
	}
}
