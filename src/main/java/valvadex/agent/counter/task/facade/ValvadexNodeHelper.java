package valvadex.agent.counter.task.facade;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.lang.H1;
import valvadex.lang.pack.sm.Cpu;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.Memory;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * The node's own numbers, read from the host's files under the sys prefix (the host root mounted
 * into the agent's container, empty when the agent runs on the host), plus the container runtime
 * and allocatable memory taken from the worker node. Counters become rates against the previous
 * sample, so the first call after start has no rate.
 */
public class ValvadexNodeHelper {
	private static ValvadexNodeHelper instance;
	/**
	 * Every file is read as prefix + absolute path; "" reads the agent's own filesystem.
	 */
	private static String prefix = "";
	private static int cgroupVersion = 1;
	private static String containerRuntime;
	private static String clientInstallTargetContainerRuntime;
	private static long allocatableMemory;

	// socket or endpoint name -> runtime name as the node reports it before "://"
	private static final String[][] RUNTIMES = { { "containerd", "containerd" }, { "crio", "cri-o" }, { "docker", "docker" } };

	public static synchronized ValvadexNodeHelper getInstance() {
		if (instance == null) {
			instance = new ValvadexNodeHelper();
		}
		return instance;
	}

	public static void setPrefix(String p) {
		prefix = p == null ? "" : p;
	}

	public static String getPrefix() {
		return prefix;
	}

	/**
	 * The unified (v2) hierarchy has cgroup.controllers at its root; v1 has not.
	 */
	public static void setCgroupVersion() {
		cgroupVersion = new File(prefix + "/sys/fs/cgroup/cgroup.controllers").exists() ? 2 : 1;
	}

	public static int getCgroupVersion() {
		return cgroupVersion;
	}

	public static void setContainerRuntime(V1Node node) {
		if (node != null && node.getStatus() != null && node.getStatus().getNodeInfo() != null) {
			// "containerd://1.7.2" -> "containerd"
			String v = node.getStatus().getNodeInfo().getContainerRuntimeVersion();
			containerRuntime = v == null ? null : StringUtil.split(v, "://")[0].toLowerCase();
		}
	}

	public static String getContainerRuntime() {
		return containerRuntime;
	}

	/**
	 * The node helper reaches the runtime through its socket, so the socket it mounts (or names
	 * in its env) tells which runtime it was installed for; "unknown" when none is recognised.
	 */
	public static void setClientInstallTargetContainerRuntime(V1Container c) {
		// Mount paths and env values are joined with spaces and searched for "<name>.sock". The
		// first match in RUNTIMES order wins; "/run/containerd/containerd.sock" gives
		// "containerd", "/var/run/crio/crio.sock" gives "cri-o".
		StringBuilder paths = new StringBuilder();
		if (c.getVolumeMounts() != null) {
			for (V1VolumeMount m : c.getVolumeMounts()) {
				paths.append(m.getMountPath()).append(' ');
			}
		}
		if (c.getEnv() != null) {
			for (V1EnvVar e : c.getEnv()) {
				paths.append(e.getValue()).append(' ');
			}
		}
		String target = "unknown";
		for (String[] rt : RUNTIMES) {
			if (paths.indexOf(rt[0] + ".sock") >= 0) {
				target = rt[1];
				break;
			}
		}
		clientInstallTargetContainerRuntime = target;
	}

	public static String getClientInstallTargetContainerRuntime() {
		return clientInstallTargetContainerRuntime;
	}

	public static void setAllocatableMemory(V1Node node) {
		if (node != null && node.getStatus() != null && node.getStatus().getAllocatable() != null) {
			Quantity q = node.getStatus().getAllocatable().get("memory");
			if (q != null) {
				// The number is in bytes, so "16Gi" gives 17179869184. Without a memory entry the
				// earlier value stays, and 0 means never set.
				allocatableMemory = q.getNumber().longValue();
			}
		}
	}

	private long[] lastCpu;
	private Map<String, long[]> lastDisk;
	private long lastDiskTime;
	private Map<String, long[]> lastNet;
	private long lastNetTime;

	private static List<String> lines(String path) throws IOException {
		return Files.readAllLines(Paths.get(prefix + path));
	}

	private static float rate(long cur, long last, long ms) {
		// Per-second rate: 5000 to 6000 over 2000 ms gives 500.
		return (cur - last) * 1000f / ms;
	}

	private static int text(byte type, String s) {
		// Registers the hash with both text stores, so the number sent in a pack can be turned
		// back into the string.
		int hash = HashUtil.hash(s);
		DataTextAgent.getInstance().add(type, hash, s);
		ProjectNamespaceHelper.getInstance().addText(type, hash, s);
		return hash;
	}

	public String getCpuType() {
		try {
			String vendor = null;
			// The first "model name" line wins; vendor_id is only a fallback. The result is null
			// when neither is present or the file is unreadable.
			for (String line : lines("/proc/cpuinfo")) {
				int i = line.indexOf(':');
				String key = i < 0 ? "" : line.substring(0, i).trim();
				if (key.equals("model name")) {
					return line.substring(i + 1).trim();
				} else if (vendor == null && key.equals("vendor_id")) {
					vendor = line.substring(i + 1).trim();
				}
			}
			return vendor;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Total memory in bytes, 0 when unreadable.
	 */
	public long getOSMemory() {
		try {
			Long total = meminfo().get("MemTotal");
			return total == null ? 0 : total;
		} catch (IOException e) {
			return 0;
		}
	}

	public int GetCPUNum() throws IOException {
		int n = 0;
		for (String line : lines("/proc/stat")) {
			// Counts "cpu0", "cpu1" and so on; the aggregate "cpu" line has no digit after it.
			if (line.startsWith("cpu") && line.length() > 3 && Character.isDigit(line.charAt(3))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * /proc/meminfo values in bytes ("kB" lines scaled by 1024).
	 */
	private Map<String, Long> meminfo() throws IOException {
		Map<String, Long> m = new HashMap<String, Long>();
		for (String line : lines("/proc/meminfo")) {
			// "MemTotal:  16318576 kB" splits into three fields and gives 16318576 * 1024. Lines
			// without a unit, such as HugePages_Total, keep their plain count.
			String[] f = line.split("[:\\s]+");
			if (f.length >= 2) {
				m.put(f[0], Long.parseLong(f[1]) * (f.length > 2 ? 1024 : 1));
			}
		}
		return m;
	}

	/**
	 * CPU shares come from the change of the /proc/stat ticks (user nice system idle iowait irq
	 * softirq steal) since the last call, so the first call only takes the baseline and returns
	 * false.
	 */
	public synchronized boolean populateBasePack(SMBasePack p, long time) throws IOException {
		// The first line is the aggregate "cpu" line; f[0] is the label, so the ticks start at
		// f[1].
		String[] f = lines("/proc/stat").get(0).trim().split("\\s+");
		long[] ticks = new long[8];
		long total = 0;
		// Kernels with fewer columns leave the missing ticks at 0.
		for (int i = 0; i < ticks.length && i + 1 < f.length; i++) {
			ticks[i] = Long.parseLong(f[i + 1]);
			total += ticks[i] - (lastCpu == null ? 0 : lastCpu[i]);
		}
		long[] last = lastCpu;
		// The baseline moves even when no shares are computed, so the next call measures from this
		// one.
		lastCpu = ticks;
		// total is 0 when no tick passed since the last call, which would divide by zero. Example:
		// deltas user 30, sys 10, idle 160 give total 200 and user 15%.
		if (last == null || total <= 0) {
			return false;
		}
		Cpu cpu = new Cpu();
		cpu.user = (ticks[0] - last[0]) * 100f / total;
		cpu.nice = (ticks[1] - last[1]) * 100f / total;
		cpu.sys = (ticks[2] - last[2]) * 100f / total;
		cpu.idle = (ticks[3] - last[3]) * 100f / total;
		cpu.iowait = (ticks[4] - last[4]) * 100f / total;
		cpu.irq = (ticks[5] - last[5]) * 100f / total;
		cpu.softirq = (ticks[6] - last[6]) * 100f / total;
		cpu.steal = (ticks[7] - last[7]) * 100f / total;

		Map<String, Long> mi = meminfo();
		Memory mem = new Memory();
		mem.total = mi.getOrDefault("MemTotal", 0L);
		mem.free = mi.getOrDefault("MemFree", 0L);
		// Kernels without MemAvailable fall back to MemFree.
		mem.available = mi.getOrDefault("MemAvailable", mem.free);
		mem.buffers = mi.getOrDefault("Buffers", 0L);
		mem.cached = mi.getOrDefault("Cached", 0L);

		p.cpu = cpu;
		p.memory = mem;
		// Added only once setAllocatableMemory has found a positive value.
		if (allocatableMemory > 0) {
			p.extra.put("allocatableMemory", allocatableMemory);
		}
		return true;
	}

	/**
	 * One Disk per block device mounted in the host's mount table (pid 1's, as the agent's own
	 * differs), with space from the mount point and rates from /proc/diskstats.
	 */
	public synchronized void getDiskPerfEx(H1<Disk> h1) throws Exception {
		long now = System.currentTimeMillis();
		Map<String, long[]> stats = new HashMap<String, long[]>();
		for (String line : lines("/proc/diskstats")) {
			// Columns are major, minor, name, then the counters, so v[0] is f[3]; shorter lines
			// leave zeros.
			String[] f = line.trim().split("\\s+");
			long[] v = new long[11];
			for (int i = 0; i < v.length && i + 3 < f.length; i++) {
				v[i] = Long.parseLong(f[i + 3]);
			}
			stats.put(f[2], v);
		}
		Set<String> seen = new HashSet<String>();
		for (String line : lines("/proc/1/mounts")) {
			String[] f = line.split(" ");
			// Only /dev devices, and only their first mount, so bind mounts of the same device are
			// not counted twice.
			if (f.length < 3 || !f[0].startsWith("/dev/") || !seen.add(f[0])) {
				continue;
			}
			// /dev/mapper/x links to ../dm-0, the name diskstats uses
			String dev = new File(prefix + f[0]).getCanonicalFile().getName();
			// Resolved under the prefix, so space is measured on the host's filesystem.
			File mp = new File(prefix + f[1]);
			Disk d = new Disk();
			d.count = 1;
			d.deviceId = text((byte) 21, f[0]);
			d.mountPoint = text((byte) 22, f[1]);
			d.fileSystem = text((byte) 23, f[2]);
			d.totalSpace = mp.getTotalSpace();
			d.freeSpace = mp.getUsableSpace();
			// Free is usable space, excluding reserved blocks, while used counts all free blocks,
			// so used plus free can fall short of total. Example: 100 GB total, 10 GB free blocks,
			// 5 GB usable gives used 90 and free 5.
			d.usedSpace = d.totalSpace - mp.getFreeSpace();
			if (d.totalSpace > 0) {
				d.freePercent = d.freeSpace * 100f / d.totalSpace;
				d.usedPercent = d.usedSpace * 100f / d.totalSpace;
			}
			// fields: reads, reads merged, sectors read, ms reading, writes, writes merged,
			// sectors written, ms writing, in flight, ms doing io, weighted ms
			long[] s = stats.get(dev);
			long[] l = lastDisk == null ? null : lastDisk.get(dev);
			// On the first call lastDiskTime is 0 but l is null, so no rate is computed.
			long ms = now - lastDiskTime;
			if (s != null && l != null && ms > 0) {
				d.readIops = rate(s[0], l[0], ms);
				d.writeIops = rate(s[4], l[4], ms);
				// Diskstats counts 512-byte sectors whatever the device's sector size: 2000
				// sectors in 1000 ms give 1024000 bytes per second.
				d.readBps = rate(s[2] * 512, l[2] * 512, ms);
				d.writeBps = rate(s[6] * 512, l[6] * 512, ms);
				// Busy ms over elapsed ms gives the busy percent; weighted ms over elapsed ms
				// gives the average queue length.
				d.ioPercent = (s[9] - l[9]) * 100f / ms;
				d.queueLength = (s[10] - l[10]) / (float) ms;
			}
			h1.process(d);
		}
		// Replaced whole, so a device that disappears has no stale baseline.
		lastDisk = stats;
		lastDiskTime = now;
	}

	/**
	 * One Network per interface of the host's network namespace (pid 1's), skipping
	 * excludedNicPrefixes; byte and packet rates against the previous call.
	 */
	public synchronized void getNetworkPerf(H1<Network> h1) throws Exception {
		long now = System.currentTimeMillis();
		Map<String, long[]> cur = new HashMap<String, long[]>();
		List<String> lines = lines("/proc/1/net/dev");
		// two header lines; then "name: rx bytes packets errs drop fifo frame compressed
		// multicast, tx bytes packets errs drop ..."
		for (String line : lines.subList(2, lines.size())) {
			int c = line.indexOf(':');
			String name = line.substring(0, c).trim();
			// Excluded interfaces are not kept in cur either, so they never get a baseline.
			if (StringUtil.hasPrefix(Configure.getInstance().excludedNicPrefixes, name)) {
				continue;
			}
			// Field indexes: 0 rx bytes, 1 rx packets, 2 rx errs, 3 rx drop, 8 tx bytes, 9 tx
			// packets, 10 tx errs, 11 tx drop.
			String[] f = line.substring(c + 1).trim().split("\\s+");
			long[] v = new long[f.length];
			for (int i = 0; i < f.length; i++) {
				v[i] = Long.parseLong(f[i]);
			}
			cur.put(name, v);
			Network n = new Network();
			n.count = 1;
			n.desc = text((byte) 24, name);
			// Errors and drops are cumulative totals, not rates.
			n.errorIn = v[2];
			n.droppedIn = v[3];
			n.errorOut = v[10];
			n.droppedOut = v[11];
			try {
				// An interface without an address file gets a null hardware address.
				n.hwAddr = new String(Files.readAllBytes(Paths.get(prefix + "/sys/class/net/" + name + "/address"))).trim();
			} catch (IOException e) {
				n.hwAddr = null;
			}
			long[] l = lastNet == null ? null : lastNet.get(name);
			long ms = now - lastNetTime;
			if (l != null && ms > 0) {
				n.trafficIn = rate(v[0], l[0], ms);
				n.packetIn = rate(v[1], l[1], ms);
				n.trafficOut = rate(v[8], l[8], ms);
				n.packetOut = rate(v[9], l[9], ms);
			}
			h1.process(n);
		}
		lastNet = cur;
		lastNetTime = now;
	}
}
