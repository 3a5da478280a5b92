/*
 * Keeps a list of IShutdown objects and, from one JVM shutdown hook registered when the class
 * loads, calls shutdown on each in the order added.
 */
package valvadex.exec;

import java.util.ArrayList;
import java.util.List;

import valvadex.util.IShutdown;

/**
 * Calls shutdown() on every registered object when the JVM exits.
 */
public class ShutdownManager {

	private static final List<IShutdown> list = new ArrayList<IShutdown>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread("ValvaDex-Shutdown") {
			public void run() {
				IShutdown[] all;
				synchronized (list) {
					// Copied under the lock so that the shutdown calls run without holding it.
					all = list.toArray(new IShutdown[0]);
				}
				for (IShutdown s : all) {
					try {
						s.shutdown();
					} catch (Throwable t) {
					}
				}
			}
		});
	}

	public static void add(IShutdown s) {
		synchronized (list) {
			list.add(s);
		}
	}
}
