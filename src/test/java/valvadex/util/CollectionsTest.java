/*
 * Unit tests for the agent's capped linked maps and its blocking request queues.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CollectionsTest {

	@Test
	public void stringMapCapDropsOldestAndPutLastRefreshes() {
		final int[] created = new int[1];
		StringKeyLinkedMap<String> m = new StringKeyLinkedMap<String>() {
			protected String create(String key) {
				created[0]++;
				return key.toUpperCase();
			}
		}.setMax(2);
		// The second intern of "a" reuses the entry, so create runs only for a and c. putLast
		// moves a behind b, so when c takes the size past 2, the oldest entry, b, is dropped.
		m.intern("a");
		m.intern("a");
		m.put("b", "B");
		m.putLast("a", "A2");
		m.intern("c");
		assertEquals(2, created[0]);
		assertArrayEquals(new String[] { "a", "c" }, m.keyArray());
		assertEquals("A2", m.get("a"));
	}

	@Test
	public void cappedMapDropsOldestAndInternCreatesOnce() {
		final List<Integer> created = new ArrayList<Integer>();
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>() {
			protected String create(int key) {
				created.add(key);
				return "v" + key;
			}
		}.setMax(2);
		String first = m.intern(1);
		assertSame(first, m.intern(1));
		m.intern(2);
		// The third key exceeds the cap of 2 and evicts key 1, the oldest; the earlier repeat
		// intern(1) returned the same object without calling create.
		m.intern(3);
		assertEquals(3, created.size());
		assertNull(m.get(1));
		assertEquals(list("v2", "v3"), Collections.list(m.values()));
	}

	@Test
	public void queueGetTimesOutEmptyAndPutRefusesPastCapacity() {
		RequestQueue<String> q = new RequestQueue<String>(2);
		long t0 = System.currentTimeMillis();
		// An empty queue returns null after about the timeout; the 90 ms bound leaves room for
		// timer granularity.
		assertNull(q.get(100));
		assertTrue(System.currentTimeMillis() - t0 >= 90);
		assertTrue(q.put("a"));
		assertTrue(q.put("b"));
		// Capacity 2 refuses a third put with false; raising the capacity lets it in, and gets
		// return items first in, first out.
		assertFalse(q.put("c"));
		q.setCapacity(3);
		assertTrue(q.put("c"));
		assertEquals("a", q.get(100));
		assertEquals("b", q.get());
		assertEquals(1, q.size());
	}

	@Test
	public void doubleQueueDeliversBothLanes() throws Exception {
		final RequestDoubleQueue<String> q = new RequestDoubleQueue<String>(1, 1);
		// Each lane holds one item, so put1 on the full lane fails; get serves lane 1 before lane
		// 2 even though lane 2 was filled first.
		assertTrue(q.put2("profile"));
		assertTrue(q.put1("normal"));
		assertFalse(q.put1("over"));
		assertEquals("normal", q.get());
		assertEquals("profile", q.get());
		// a blocked get() wakes for an item put later
		final String[] got = new String[1];
		Thread t = new Thread() {
			public void run() {
				got[0] = q.get();
			}
		};
		t.start();
		// The sleep lets the thread block in get before the item is put.
		Thread.sleep(50);
		q.put2("late");
		t.join(1000);
		assertEquals("late", got[0]);
	}

	private static List<String> list(String... s) {
		List<String> out = new ArrayList<String>();
		Collections.addAll(out, s);
		return out;
	}
}
