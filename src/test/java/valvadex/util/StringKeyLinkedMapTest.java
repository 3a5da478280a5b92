package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringKeyLinkedMapTest {

	@Test
	public void capDropsOldestAndPutLastRefreshes() {
		final int[] created = new int[1];
		StringKeyLinkedMap<String> m = new StringKeyLinkedMap<String>() {
			protected String create(String key) {
				created[0]++;
				return key.toUpperCase();
			}
		}.setMax(2);
		m.intern("a");
		m.intern("a");
		m.put("b", "B");
		m.putLast("a", "A2");
		m.intern("c");
		assertEquals(2, created[0]);
		assertArrayEquals(new String[] { "a", "c" }, m.keyArray());
		assertEquals("A2", m.get("a"));
	}
}
