package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * Logs the agent's heap use when debug is on; called on every node CPU/memory pass.
 */
public class AgentDebugHelper {
	private static AgentDebugHelper instance;

	public static synchronized AgentDebugHelper getInstance() {
		if (instance == null) {
			instance = new AgentDebugHelper();
		}
		return instance;
	}

	public void printMemoryStatus(String who) {
		if (!Configure.getInstance().debug) {
			return;
		}
		Runtime rt = Runtime.getRuntime();
		// Used is total less free; for example, a total of 512 MB with 200 MB free logs 312 MB, in
		// bytes.
		Logger.println("A0701", who + " heap used=" + (rt.totalMemory() - rt.freeMemory()) + " total=" + rt.totalMemory()
				+ " max=" + rt.maxMemory());
	}
}
