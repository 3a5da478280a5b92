package valvadex.agent;

import java.io.File;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.SysJMX;

/**
 * Starts the agent: java -jar valvadex-agent.jar [home]. Every agent thread is a daemon, so main
 * keeps the JVM alive.
 */
public class App {

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			// Canonical, so the home does not depend on the working directory of later file
			// lookups.
			System.setProperty("valvadex.home", new File(args[0]).getCanonicalPath());
		}
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
		System.setProperty("valvadex.type", "kube_node");
		try {
			AgentBoot.boot();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
		Object forever = new Object();
		synchronized (forever) {
			// Nothing notifies this object, so main never returns; the loop also absorbs spurious
			// wakeups.
			while (true)
				forever.wait();
		}
	}
}
