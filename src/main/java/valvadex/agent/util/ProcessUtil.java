/*
 * Starts an external command in the JVM's working directory, with the JVM's environment and stderr
 * merged into stdout. One variant feeds each output line to a handler; the other returns the
 * running `Process`.
 */
package valvadex.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import valvadex.lang.H1;

public class ProcessUtil {

	public static void execute(String[] args, H1<String> handler) throws Exception {
		if (args == null || args.length == 0)
			return;
		if (handler == null)
			return;

		ProcessBuilder pb = new ProcessBuilder(args);
		Map<String, String> env = pb.environment();
		env.putAll(System.getenv());
		pb.directory(new File(Paths.get(".").toAbsolutePath().normalize().toString()));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = "";
		// Reads until the process closes its output. The 10 ms `waitFor` afterwards does not
		// ensure the process has exited, and an exception from the handler propagates.
		while ((line = bri.readLine()) != null) {
			handler.process(line);
		}
		p.waitFor(10, TimeUnit.MILLISECONDS);
	}

	public static Process execute(String[] args) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(args);
		Map<String, String> env = pb.environment();
		env.putAll(System.getenv());
		pb.directory(new File(Paths.get(".").toAbsolutePath().normalize().toString()));
		pb.redirectErrorStream(true);
		return pb.start();

	}
}
