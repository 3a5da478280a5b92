package valvadex.util;

public class IPUtil {
	/** Dotted form of an IPv4 address held big-endian in an int. */
	public static String toString(int ip) {
		// Example: 0xC0A80001 gives 192.168.0.1. The >>> shift keeps the first part from going
		// negative.
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}
}
