/*
 * Collects elements as strings and returns them sorted in natural string order.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class SortUtil {
	/** The elements as strings, sorted ascending. */
	public static String[] sort_string(Enumeration<?> en, int size) {
		// String.valueOf turns a null element into the text "null".
		return sort_string(Collections.list(en).stream().map(String::valueOf).iterator(), size);
	}

	public static String[] sort_string(Iterator<String> it, int size) {
		// size only presizes the list; every element the iterator yields is kept.
		ArrayList<String> list = new ArrayList<String>(size);
		while (it.hasNext()) {
			list.add(it.next());
		}
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
}
