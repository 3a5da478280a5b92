package valvadex.agent.util;

import valvadex.agent.Configure;

public class DebugHelper {
	/**
	 * Prints each line to stdout, only when debug is on.
	 */
	public static void debug2Stdout(String[] lines) {
		// Checked once per call, so a batch is printed whole or not at all.
		if (!Configure.getInstance().debug) {
			return;
		}
		for (String line : lines) {
			System.out.println(line);
		}
	}
}
