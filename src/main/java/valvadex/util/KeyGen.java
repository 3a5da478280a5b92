/*
 * Holds one shared Random and lets callers reseed it.
 */
package valvadex.util;

import java.util.Random;

public class KeyGen {
	private static final Random random = new Random();

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}
}
