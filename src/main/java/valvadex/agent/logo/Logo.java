/*
 * Prints an ASCII banner and the agent's full version to standard output.
 */
package valvadex.agent.logo;

import valvadex.Version;

public class Logo {

	public static void print() {
		// Blank lines before and after set the banner apart from nearby console output.
		System.out.println();
		System.out.println(" __   __    _                 _");
		System.out.println(" \\ \\ / /_ _| |_ ____ _ __| |_____ __");
		System.out.println("  \\ V / _` | \\ V / _` / _` / -_) \\ /");
		System.out.println("   \\_/\\__,_|_|\\_/\\__,_\\__,_\\___/_\\_\\");
		System.out.println("   node agent " + Version.getAgentFullVersion());
		System.out.println();
	}
}
