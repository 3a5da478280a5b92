// Stands in for the Kubernetes API server that util/KubeApiHelper reaches through Config.fromCluster():
// HTTPS on 127.0.0.1:PORT (the agent gets KUBERNETES_SERVICE_HOST=127.0.0.1, KUBERNETES_SERVICE_PORT=PORT).
// Input, read again on every request, one JSON object per file, listed in file-name order:
//   DIR/nodes/*.json (V1Node), DIR/pods/*.json (V1Pod), DIR/replicasets/*.json (V1ReplicaSet).
// Serves GET /api/v1/nodes, /api/v1/pods, /apis/apps/v1/replicasets as Kubernetes lists, with fieldSelector
// (one path=value on the object's JSON fields, e.g. spec.nodeName=n1),
// limit, and continue (the token is the offset of the next item).
// start() makes a self-signed certificate with keytool (SAN ip:127.0.0.1, dns:localhost) and writes it as ca.crt,
// with a fresh bearer token, to /var/run/secrets/kubernetes.io/serviceaccount/; other tokens get 401.
// Start: stubs/run KubeApiStub DIR [PORT=16443]
package valvadex.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves HTTPS on the loopback address, and start() must run first because it creates the key
 * store in a temporary directory, sets the bearer token that handle compares against, and writes
 * the token and ca.crt. handle then hands each known list path to list, which reads the JSON
 * files, filters them with matches and cuts one page from the result. It reuses
 * CAdvisorHelperStub's send and query.
 */
public class KubeApiStub {
	public static final File SA_DIR = new File("/var/run/secrets/kubernetes.io/serviceaccount");
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final char[] PASS = "changeit".toCharArray();
	final File dir;
	final int port;
	String token;

	public KubeApiStub(File dir, int port) {
		this.dir = dir;
		this.port = port;
	}

	public int start() throws Exception {
		File work = Files.createTempDirectory("kubeapistub").toFile();
		File ks = new File(work, "server.p12");
		File crt = new File(work, "ca.crt");
		keytool("-genkeypair", "-alias", "kube", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
				"-dname", "CN=kube-apiserver", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
		keytool("-exportcert", "-rfc", "-alias", "kube", "-keystore", ks.getPath(), "-storepass", "changeit",
				"-file", crt.getPath());
		token = new BigInteger(130, new SecureRandom()).toString(32);
		SA_DIR.mkdirs();
		Files.write(new File(SA_DIR, "token").toPath(), token.getBytes(StandardCharsets.UTF_8));
		Files.copy(crt.toPath(), new File(SA_DIR, "ca.crt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] body;
		String path = ex.getRequestURI().getPath();
		if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			body = "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"reason\":\"Unauthorized\",\"code\":401}"
					.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/api/v1/nodes")) {
			body = list("v1", "NodeList", "nodes", ex);
		} else if (path.equals("/api/v1/pods")) {
			body = list("v1", "PodList", "pods", ex);
		} else if (path.equals("/apis/apps/v1/replicasets")) {
			body = list("apps/v1", "ReplicaSetList", "replicasets", ex);
		} else {
			status = 404;
			body = "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"reason\":\"NotFound\",\"code\":404}"
					.getBytes(StandardCharsets.UTF_8);
		}
		CAdvisorHelperStub.send(ex, status, "application/json", body);
	}

	byte[] list(String apiVersion, String kind, String sub, HttpExchange ex) throws IOException {
		Map<String, String> q = CAdvisorHelperStub.query(ex.getRequestURI().getRawQuery());
		File[] files = new File(dir, sub).listFiles((d, n) -> n.endsWith(".json"));
		files = files == null ? new File[0] : files;
		Arrays.sort(files);
		List<JsonNode> items = new ArrayList<JsonNode>();
		for (File f : files) {
			JsonNode item = MAPPER.readTree(f);
			if (matches(item, q.get("fieldSelector")))
				items.add(item);
		}
		// The continue token here is the decimal offset of the next item, while the real API
		// server issues an opaque token. The list metadata carries only continue, with no
		// resourceVersion or remainingItemCount as the real server returns.
		int from = q.containsKey("continue") ? Integer.parseInt(q.get("continue")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
		int to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();

		ObjectNode res = MAPPER.createObjectNode().put("apiVersion", apiVersion).put("kind", kind);
		ObjectNode meta = res.putObject("metadata");
		if (to < items.size())
			meta.put("continue", Integer.toString(to));
		res.putArray("items").addAll(items.subList(Math.min(from, to), to));
		return MAPPER.writeValueAsBytes(res);
	}

	// The agent selects by one field: metadata.name=... or spec.nodeName=...
	static boolean matches(JsonNode item, String selector) {
		if (selector == null || selector.isEmpty())
			return true;
		String[] kv = selector.split("=", 2);
		// Only one path=value term is read, and any JSON path of the object can match. The real
		// API server also accepts comma-separated terms and the == and != operators, and refuses
		// fields it does not index. Here "spec.nodeName==n1" compares against "=n1".
		return item.at("/" + kv[0].replace('.', '/')).asText("").equals(kv[1]);
	}

	public static void main(String[] args) throws Exception {
		int port = new KubeApiStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 16443).start();
		System.out.println("Kubernetes API stand-in on https://127.0.0.1:" + port + " serving " + args[0]
				+ "; token and ca.crt in " + SA_DIR);
	}
}
