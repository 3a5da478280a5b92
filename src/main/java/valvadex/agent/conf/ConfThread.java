package valvadex.agent.conf;

import valvadex.util.LongLinkedSet;

public class ConfThread {
	/**
	 * Keeps up to 1000 agent thread ids.
	 */
	public static LongLinkedSet thread_valvadex = new LongLinkedSet().setMax(1000);

	public static void valvadex(Thread t) {
		if (t == null)
			return;
		try {
			thread_valvadex.put(t.getId());

			String name = t.getClass().getName();
			// Only the simple class name is kept, e.g. a.b.Foo gives thread name "ValvaDex-Foo".
			int x = name.lastIndexOf('.');
			if (x > 0)
				name = name.substring(x + 1);
			t.setName("ValvaDex-" + name);
		} catch (Throwable t2) {
		}
	}
}
