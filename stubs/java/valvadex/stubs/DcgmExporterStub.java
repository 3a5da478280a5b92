// Stands in for the NVIDIA DCGM exporter that gpu/NvidiaHelper reads at http://localhost:9400/metrics.
// Serves the Prometheus text file the tester writes, read again on every request (404 while it does not exist).
// Start: stubs/run DcgmExporterStub METRICS_FILE [PORT=9400]
package valvadex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class DcgmExporterStub {
	final File metricsFile;
	final int port;

	public DcgmExporterStub(File metricsFile, int port) {
		this.metricsFile = metricsFile;
		this.port = port;
	}

	public int start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/metrics", ex -> {
			byte[] body = metricsFile.isFile() ? Files.readAllBytes(metricsFile.toPath()) : null;
			ex.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4");
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = new DcgmExporterStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9400).start();
		System.out.println("DCGM exporter stand-in on 127.0.0.1:" + port + "/metrics serving " + args[0]);
	}
}
