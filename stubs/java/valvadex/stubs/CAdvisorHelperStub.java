// Stands in for the container helper `cadvisor_helper` that util/CAdvisorHelper calls on localhost:6801
// (embedded mode starts stubs/cadvisor_helper -port 6801). There is no container runtime here; the input is
// a directory DIR the tester writes, read again on every request:
//   DIR/<id>/container.json  one entry of GET /container (ContainerSummary keys: Id, Names, Image, Command, State
//                            "running"/"waiting"/"terminated", CpuLimit, MemoryLimit, Podname, Namespace, PodUid, ...);
//                            the list holds every such file, in <id> order
//   DIR/<id>/inspect.json    GET /container/<id> (ContainerInfo keys: Id, State{Running,Paused,Restarting,OOMKilled,Pid},
//                            HostConfig{CpusetCpus,CpuPeriod}, Mounts[{Type,Source,Destination,Driver,Name}]); 404 "not found" if absent
//   DIR/<id>/stats.json      GET /container/<id>/stats, served as written (cpu_stats, precpu_stats, memory_stats, ...)
//   DIR/<id>/container.log   GET /container/<id>/logs, in the kubelet CRI format "<RFC3339 time> <stdout|stderr> <F|P> <text>":
//                            the real tail, filtered by stdout, stderr, since, until, tail; timestamps=1 keeps the time
//   DIR/events.json          GET /container_events: an array of events (status, id, from, Type, Action, scope,
//                            Actor{ID,Attributes}, time, timeNano) filtered by containerid (id or Actor.ID) and by time
// since/until read "<N>s" as N seconds before now (a Go duration); empty means unbounded.
// Computed: /container/<id>/volumes = inspect Mounts with Total/Used of the filesystem that holds each Source here;
// /container/<id>/netstat = listening and outgoing TCP sockets in /proc/<State.Pid>/net/tcp{,6} (none when inspect
// has no Pid); /host/disks, /host/networks, /host/processes from this machine's /proc, /sys and statfs.
// Start: stubs/run CAdvisorHelperStub DIR [PORT=6801]
package valvadex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the endpoints over plain HTTP on the loopback address: handle splits the request path
 * into segments and picks one reader for it. That reader either reads files under dir again on
 * each request or builds the answer from this machine's /proc, /sys and the stat command. Any
 * exception becomes a 500 carrying the exception text, and a path with no match becomes a 404.
 * disks() is synchronized because it keeps the previous /proc/diskstats sample per device in
 * lastDiskStats, so its rate fields stay zero on a device's first call and come from deltas on
 * later calls.
 */
public class CAdvisorHelperStub {
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final int HZ = 100; // USER_HZ, the unit of the /proc/<pid>/stat times
	final File dir;
	final int port;
	// previous /proc/diskstats sample per device, for the rates: [time ms, reads, sectors read, writes, sectors written, io ms, weighted io ms]
	final Map<String, long[]> lastDiskStats = new HashMap<String, long[]>();

	public CAdvisorHelperStub(File dir, int port) {
		this.dir = dir;
		this.port = port;
	}

	public int start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		Object body = null;
		String type = "application/json";
		try {
			if (p[0].equals("health"))
				body = MAPPER.createObjectNode().put("OK", 1);
			else if (p[0].equals("host") && p.length == 2 && p[1].equals("disks"))
				body = disks();
			else if (p[0].equals("host") && p.length == 2 && p[1].equals("networks"))
				body = networks();
			else if (p[0].equals("host") && p.length == 2 && p[1].equals("processes"))
				body = processes();
			else if (p[0].equals("container_events"))
				body = events(q);
			else if (p[0].equals("container") && p.length == 1)
				body = containers();
			else if (p[0].equals("container") && p.length <= 3 && new File(dir, p[1] + "/container.json").isFile()) {
				File c = new File(dir, p[1]);
				String sub = p.length == 3 ? p[2] : "";
				if (sub.isEmpty() && new File(c, "inspect.json").isFile())
					body = MAPPER.readTree(new File(c, "inspect.json"));
				else if (sub.equals("stats") && new File(c, "stats.json").isFile())
					body = MAPPER.readTree(new File(c, "stats.json"));
				else if (sub.equals("volumes"))
					body = volumes(inspect(c));
				else if (sub.equals("netstat"))
					body = netstat(inspect(c));
				else if (sub.equals("logs")) {
					body = logs(new File(c, "container.log"), q);
					type = "text/plain; charset=utf-8";
				}
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (body == null)
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, type, body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8)
					: MAPPER.writeValueAsBytes(body));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	// "<N>s" (or a bare N) is N seconds before now, in epoch seconds; empty or absent gives dflt.
	static long secondsAgo(String v, long dflt) {
		if (v == null || v.isEmpty())
			return dflt;
		return Instant.now().getEpochSecond() - Long.parseLong(v.endsWith("s") ? v.substring(0, v.length() - 1) : v);
	}

	ArrayNode containers() throws IOException {
		ArrayNode list = MAPPER.createArrayNode();
		File[] ids = dir.listFiles();
		if (ids != null) {
			Arrays.sort(ids);
			for (File c : ids) {
				if (new File(c, "container.json").isFile())
					list.add(MAPPER.readTree(new File(c, "container.json")));
			}
		}
		return list;
	}

	JsonNode inspect(File c) throws IOException {
		File f = new File(c, "inspect.json");
		return f.isFile() ? MAPPER.readTree(f) : MAPPER.createObjectNode();
	}

	ArrayNode events(Map<String, String> q) throws IOException {
		ArrayNode out = MAPPER.createArrayNode();
		File f = new File(dir, "events.json");
		if (!f.isFile())
			return out;
		String id = q.getOrDefault("containerid", "");
		long since = secondsAgo(q.get("since"), Long.MIN_VALUE);
		long until = secondsAgo(q.get("until"), Long.MAX_VALUE);
		for (JsonNode e : MAPPER.readTree(f)) {
			boolean ofId = id.isEmpty() || id.equals(e.path("id").asText()) || id.equals(e.path("Actor").path("ID").asText());
			long t = e.path("time").asLong();
			if (ofId && t >= since && t <= until)
				out.add(e);
		}
		return out;
	}

	static String logs(File f, Map<String, String> q) throws IOException {
		if (!f.isFile())
			return "";
		long since = secondsAgo(q.get("since"), Long.MIN_VALUE);
		long until = secondsAgo(q.get("until"), Long.MAX_VALUE);
		int tail = q.containsKey("tail") && !q.get("tail").isEmpty() ? Integer.parseInt(q.get("tail")) : Integer.MAX_VALUE;
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] w = line.split(" ", 4);
			if (w.length < 4)
				continue;
			long t = Instant.parse(w[0]).getEpochSecond();
			if (!"1".equals(q.get(w[1])) || t < since || t > until)
				continue;
			out.add("1".equals(q.get("timestamps")) ? w[0] + " " + w[3] : w[3]);
		}
		StringBuilder sb = new StringBuilder();
		for (String line : out.subList(Math.max(0, out.size() - tail), out.size()))
			sb.append(line).append('\n');
		return sb.toString();
	}

	static ArrayNode volumes(JsonNode inspect) {
		ArrayNode out = MAPPER.createArrayNode();
		for (JsonNode m : inspect.path("Mounts")) {
			FileStore fs;
			try {
				fs = Files.getFileStore(Paths.get(m.path("Source").asText()));
			} catch (IOException e) {
				continue; // the source is not on this machine
			}
			try {
				long total = fs.getTotalSpace();
				long used = total - fs.getUnallocatedSpace();
				out.addObject().put("Source", m.path("Source").asText()).put("MountType", m.path("Type").asText())
						.put("Driver", m.path("Driver").asText()).put("Mount", m.path("Destination").asText())
						.put("Total", total).put("Used", used).put("UsedPercent", total > 0 ? used * 100f / total : 0f);
			} catch (IOException e) {
				continue;
			}
		}
		return out;
	}

	// Listen: "ip:port" of listening sockets; Outer: "ip:port" of the peers of established sockets whose local port
	// is not a listening one (connections the container opened).
	static ObjectNode netstat(JsonNode inspect) throws IOException {
		int pid = inspect.path("State").path("Pid").asInt();
		List<String[]> socks = new ArrayList<String[]>();
		for (String file : new String[] { "tcp", "tcp6" }) {
			Path path = Paths.get("/proc/" + pid + "/net/" + file);
			if (pid <= 0 || !Files.exists(path))
				continue;
			List<String> lines = Files.readAllLines(path);
			for (String line : lines.subList(1, lines.size())) {
				String[] w = line.trim().split("\\s+");
				socks.add(new String[] { w[3], hostPort(w[1]), hostPort(w[2]) });
			}
		}
		Set<String> listenPorts = new HashSet<String>();
		ObjectNode out = MAPPER.createObjectNode();
		ArrayNode listen = out.putArray("Listen");
		ArrayNode outer = out.putArray("Outer");
		for (String[] s : socks) {
			if (s[0].equals("0A")) {
				listen.add(s[1]);
				listenPorts.add(s[1].substring(s[1].lastIndexOf(':')));
			}
		}
		for (String[] s : socks) {
			if (s[0].equals("01") && !listenPorts.contains(s[1].substring(s[1].lastIndexOf(':'))))
				outer.add(s[2]);
		}
		return out;
	}

	// "0100007F:1F90" (address as little-endian 32-bit words) -> "127.0.0.1:8080"
	static String hostPort(String hex) throws IOException {
		String[] a = hex.split(":");
		byte[] ip = new byte[a[0].length() / 2];
		for (int i = 0; i < ip.length; i++) {
			int word = i / 4 * 4, pos = word + 3 - i % 4;
			ip[i] = (byte) Integer.parseInt(a[0].substring(pos * 2, pos * 2 + 2), 16);
		}
		return InetAddress.getByAddress(ip).getHostAddress() + ":" + Integer.parseInt(a[1], 16);
	}

	synchronized ArrayNode disks() throws Exception {
		Map<String, long[]> stats = new HashMap<String, long[]>();
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get("/proc/diskstats"))) {
			String[] w = line.trim().split("\\s+");
			long[] v = new long[11];
			for (int i = 0; i < 11; i++)
				v[i] = Long.parseLong(w[i + 3]);
			stats.put(w[0] + ":" + w[1], v);
		}
		ArrayNode out = MAPPER.createArrayNode();
		for (String line : Files.readAllLines(Paths.get("/proc/self/mountinfo"))) {
			// id parent major:minor root mountpoint options ... - fstype source superoptions
			String[] w = line.split(" ");
			String[] after = line.substring(line.indexOf(" - ") + 3).split(" ");
			String devId = w[2], mount = w[4].replace("\\040", " "), fstype = after[0];
			if (devId.startsWith("0:"))
				continue; // no block device behind it
			// blocks, free blocks, available blocks, block size, inodes, free inodes
			Process proc = new ProcessBuilder("stat", "-f", "-c", "%b %f %a %S %c %d", mount).start();
			String[] sf = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(" ");
			if (proc.waitFor() != 0 || sf.length < 6)
				continue;
			long bsize = Long.parseLong(sf[3]);
			long capacity = Long.parseLong(sf[0]) * bsize, free = Long.parseLong(sf[1]) * bsize;
			long avail = Long.parseLong(sf[2]) * bsize, inodes = Long.parseLong(sf[4]), inodesFree = Long.parseLong(sf[5]);
			long used = capacity - free;
			ObjectNode d = out.addObject().put("Device", after[1]).put("DeviceID", devId).put("MountPoint", mount)
					.put("FileSystem", fstype).put("Type", fstype).put("Major", Integer.parseInt(devId.split(":")[0]))
					.put("Minor", Integer.parseInt(devId.split(":")[1])).put("Capacity", capacity).put("Free", free)
					.put("Available", avail).put("UsedSpace", used)
					.put("FreePercent", pct(free, capacity)).put("AvailablePercent", pct(avail, capacity))
					.put("UsedPercent", pct(used, used + avail)).put("Blksize", bsize).put("InodeTotal", inodes)
					.put("InodeUsed", inodes - inodesFree).put("InodeUsedPercent", pct(inodes - inodesFree, inodes))
					.put("Inodes", inodes).put("InodesFree", inodesFree);
			long[] s = stats.get(devId);
			long[] rate = new long[7];
			if (s != null) {
				String[] names = { "ReadsCompleted", "ReadsMerged", "SectorsRead", "ReadTime", "WritesCompleted",
						"WritesMerged", "SectorsWritten", "WriteTime", "IoInProgress", "IoTime", "WeightedIoTime" };
				ObjectNode ds = d.putObject("DiskStats");
				for (int i = 0; i < names.length; i++)
					ds.put(names[i], s[i]);
				rate = new long[] { now, s[0], s[2], s[4], s[6], s[9], s[10] };
			}
			long[] last = lastDiskStats.get(devId);
			float secs = last == null ? 0 : (rate[0] - last[0]) / 1000f;
			boolean ok = s != null && last != null && secs > 0;
			d.put("ReadIops", ok ? (rate[1] - last[1]) / secs : 0f).put("ReadBps", ok ? (rate[2] - last[2]) * 512 / secs : 0f)
					.put("WriteIops", ok ? (rate[3] - last[3]) / secs : 0f).put("WriteBps", ok ? (rate[4] - last[4]) * 512 / secs : 0f)
					.put("IOPercent", ok ? (rate[5] - last[5]) / secs / 10f : 0f)
					.put("QueueLength", ok ? (rate[6] - last[6]) / secs / 1000f : 0f);
			if (s != null)
				lastDiskStats.put(devId, rate);
		}
		return out;
	}

	static float pct(long part, long whole) {
		return whole > 0 ? part * 100f / whole : 0f;
	}

	static ArrayNode networks() throws IOException {
		ArrayNode out = MAPPER.createArrayNode();
		List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
		for (String line : lines.subList(2, lines.size())) {
			String name = line.substring(0, line.indexOf(':')).trim();
			String[] w = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
			out.addObject().put("name", name).put("macaddr", sys(name, "address")).put("nicmtu", sys(name, "mtu"))
					.put("rx_bytes", Long.parseLong(w[0])).put("rx_packets", Long.parseLong(w[1]))
					.put("rx_errors", Long.parseLong(w[2])).put("rx_dropped", Long.parseLong(w[3]))
					.put("tx_bytes", Long.parseLong(w[8])).put("tx_packets", Long.parseLong(w[9]))
					.put("tx_errors", Long.parseLong(w[10])).put("tx_dropped", Long.parseLong(w[11]));
		}
		return out;
	}

	static String sys(String nic, String attr) {
		try {
			return Files.readString(Paths.get("/sys/class/net", nic, attr)).trim();
		} catch (IOException e) {
			return "";
		}
	}

	static ArrayNode processes() throws IOException {
		long memTotal = 0, btime = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (line.startsWith("MemTotal:"))
				memTotal = Long.parseLong(line.split("\\s+")[1]) * 1024;
		for (String line : Files.readAllLines(Paths.get("/proc/stat")))
			if (line.startsWith("btime "))
				btime = Long.parseLong(line.substring(6).trim());
		double uptime = Double.parseDouble(Files.readString(Paths.get("/proc/uptime")).split(" ")[0]);
		ArrayNode out = MAPPER.createArrayNode();
		File[] pids = new File("/proc").listFiles((d, n) -> n.matches("\\d+"));
		for (File pd : pids) {
			try {
				String stat = Files.readString(pd.toPath().resolve("stat"));
				String[] st = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
				Map<String, String> status = new HashMap<String, String>();
				for (String line : Files.readAllLines(pd.toPath().resolve("status"))) {
					int i = line.indexOf(':');
					status.put(line.substring(0, i), line.substring(i + 1).trim());
				}
				long rss = kb(status.get("VmRSS")), start = Long.parseLong(st[19]);
				double alive = uptime - (double) start / HZ;
				double cpuSecs = (double) (Long.parseLong(st[11]) + Long.parseLong(st[12])) / HZ;
				String[] fds = pd.toPath().resolve("fd").toFile().list();
				String cmdline = new String(Files.readAllBytes(pd.toPath().resolve("cmdline")), StandardCharsets.UTF_8)
						.replace('\0', ' ').trim();
				out.addObject().put("Pid", pd.getName()).put("PPid", status.get("PPid")).put("Cmd1", status.get("Name"))
						.put("Cmd2", cmdline).put("User", Files.getOwner(pd.toPath()).getName())
						.put("State", status.get("State").substring(0, 1))
						.put("Cpu", alive > 0 ? (float) (cpuSecs * 100 / alive) : 0f).put("MemoryBytes", rss)
						.put("MemoryPercent", pct(rss, memTotal)).put("CreateTime", (btime * HZ + start) * 1000 / HZ)
						.put("MemoryShared", kb(status.get("RssFile")) + kb(status.get("RssShmem")))
						.put("OpenFileDescriptors", fds == null ? 0 : fds.length).put("Rss", rss)
						.put("Vsz", kb(status.get("VmSize"))).put("Thcount", Integer.parseInt(status.get("Threads")));
			} catch (IOException | RuntimeException e) {
				continue; // the process ended while it was read
			}
		}
		return out;
	}

	// "1234 kB" -> bytes; absent (kernel threads) -> 0
	static long kb(String v) {
		return v == null ? 0 : Long.parseLong(v.split(" ")[0]) * 1024;
	}

	public static void main(String[] args) throws IOException {
		int port = new CAdvisorHelperStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 6801).start();
		System.out.println("cadvisor_helper stand-in on 127.0.0.1:" + port + " serving " + args[0]);
	}
}
