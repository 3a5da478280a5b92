/*
 * Gives this JVM's process id as an int and the local host name, or "unknown" if the lookup fails.
 */
package valvadex.util;

import java.net.InetAddress;

public class SysJMX {
	public static int getProcessPID() {
		return (int) ProcessHandle.current().pid();
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "unknown";
		}
	}
}
