package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import valvadex.agent.Logger;

/** Named callbacks run on every configuration reload; a new callback under a known name replaces the old one. */
public class ConfObserver {
	private static final LinkedHashMap<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		// Re-adding a name keeps that name's first position in the run order, since LinkedHashMap
		// keeps insertion order.
		observers.put(name, r);
	}

	/** Runs every callback in the order added; one that fails does not stop the others. */
	public static void run() {
		ArrayList<Runnable> list;
		synchronized (ConfObserver.class) {
			// Copied under the lock so callbacks can call add() without changing the map while it
			// is iterated.
			list = new ArrayList<Runnable>(observers.values());
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", t);
			}
		}
	}
}
