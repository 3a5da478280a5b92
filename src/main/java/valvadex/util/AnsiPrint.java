/*
 * Wraps text in ANSI escape codes that turn it green and then reset the colour.
 */
package valvadex.util;

public class AnsiPrint {
	public static String green(String s) {
		return "\u001B[32m" + s + "\u001B[0m";
	}
}
