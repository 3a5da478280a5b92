/*
 * Collects distinct strings in a HashSet, adding each one under the instance's own lock.
 */
package valvadex.util;

import java.util.HashSet;

public class StringSet {
	private final HashSet<String> set = new HashSet<String>();

	public synchronized void put(String v) {
		set.add(v);
	}
}
