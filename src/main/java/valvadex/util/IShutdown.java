/*
 * Declares a single no-argument shutdown method for implementing classes to provide.
 */
package valvadex.util;

public interface IShutdown {
	void shutdown();
}
