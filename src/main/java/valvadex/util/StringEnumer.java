/*
 * Declares a string-typed enumeration: check hasMoreElements, then call nextString.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
