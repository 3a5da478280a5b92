package valvadex.util;

import java.nio.charset.StandardCharsets;

public class HashUtil {
	/** Stable 32-bit FNV-1a hash of the UTF-8 bytes; null gives 0. */
	public static int hash(String s) {
		if (s == null)
			return 0;
		int h = 0x811c9dc5;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// Masked so bytes at or above 0x80 mix in as 128..255, not as negative ints.
			h ^= (b & 0xff);
			// The product wraps modulo 2^32, as FNV-1a expects.
			h *= 0x01000193;
		}
		return h;
	}

	/** Stable 64-bit FNV-1a hash of the UTF-8 bytes; null gives 0. */
	public static long accessKeyHash64(String s) {
		if (s == null)
			return 0;
		long h = 0xcbf29ce484222325L;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			h ^= (b & 0xff);
			h *= 0x100000001b3L;
		}
		return h;
	}
}
