/*
 * Keeps the agent's settings as public fields that apply() fills from the current Properties
 * object, with environment variables looked up first and a coded default last. getInstance builds
 * the single instance, applies defaults at once and starts the watcher thread. reload reads the
 * file, swaps in the new Properties, reapplies every field under the lock and then runs the
 * dependent loaders and observers. The watcher does nothing until some caller has finished a first
 * reload; after that it polls the file once a second and reloads when its timestamp or size
 * changes.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.nodelog.logsink.zip.ZipModLoader;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H2;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Settings from ${valvadex.home}/valvadex.conf; an environment variable of the same name wins over
 * the file. A daemon thread reloads the file whenever it changes.
 */
public class Configure extends Thread {

	private static Configure instance;

	/**
	 * Synchronized so that only one instance is built and its thread started once; the
	 * constructor's apply() runs before start(), so callers see default values straight away.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setName("ValvaDex-Configure");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public boolean debug;
	public int ONODE;
	public String ONODE_NAME;

	public int cypher_level;
	public int encrypt_level;
	public int net_send_queue1_size;
	public int net_send_queue2_size;
	public int net_send_max_bytes;
	public long time_sync_interval_ms;
	public String[] valvadex_server_host;
	public int valvadex_server_port;
	public int tcp_so_timeout;
	public int tcp_connection_timeout;
	public boolean shutdown;

	public int tcp_socket_timeout_for_master;
	public int net_receive_max_bytes_for_master;
	public String master_agent_host;
	public int master_agent_port;
	public String confbase_agent_host;
	public int confbase_agent_port;
	public int node_listen_port;

	public int count_interval;
	public int collect_interval;
	public int text_reset;
	public boolean is_panic_enabled;
	public boolean debug_system_status;
	public long panic_manager_init_time;
	public int panic_manager_shutdown_threshold;
	public boolean collect_apiserver_metric_by_leader;
	public int pod_query_limit;
	public String[] excludedNicPrefixes;
	public boolean helper_embedded;
	public String cadvisorPrefix;
	public boolean isNodePerfGolangMode;
	public boolean nodeperf_childproject_enabled;
	public boolean collect_kube_node_process_metric_enabled;
	public boolean gpuEnabled;
	public boolean valvadex_server_agent_enabled;
	public String valvadex_server_agent_pcode;
	public String valvadex_server_agent_path;
	public String host_path_prefix;
	public long exception_alert_silent_time;
	public int exception_alert_buffer_size;
	public boolean valvadex_sys_log_runtime_enabled;
	public long volume_usage_cache_time;
	public boolean collect_container_last_log;
	public boolean log_parser_containerd_std_enabled;
	public boolean log_filter_enabled;
	public StringLinkedSet log_filter_allow_list;
	public StringLinkedSet log_filter_deny_list;
	public boolean collect_foreign_project;
	public boolean get_apm_container_id_using_valvadex;

	private String[] namespace_basic;
	private String[] ignore_command_prefixes;
	private String[] ignore_image_prefixes;

	/**
	 * Volatile and replaced whole on each reload rather than changed in place, so getValue in
	 * other threads sees either the old or the new settings, never a half-loaded set.
	 */
	private volatile Properties property = new Properties();
	/**
	 * Becomes true only at the end of the first reload(); waitForInit and the watcher thread block
	 * on it.
	 */
	private volatile boolean initialized = false;
	/**
	 * Snapshot of the file that the watcher compares against; a missing file gives 0 and 0, so
	 * nothing reloads until the file appears.
	 */
	private long loadedModified, loadedLength;
	/**
	 * Position in the round-robin over valvadex_server_host, advanced by getValvadexServerHost.
	 */
	private int hostIndex;

	/**
	 * Until the first reload the defaults (and environment variables) hold.
	 */
	private Configure() {
		apply();
	}

	public File getPropertyFile() {
		return new File(System.getProperty("valvadex.home", "."), "valvadex.conf");
	}

	public void reload() {
		synchronized (this) {
			File file = getPropertyFile();
			// The snapshot is taken before reading, so an edit made during the read changes the
			// file again and the watcher reloads once more.
			loadedModified = file.lastModified();
			loadedLength = file.length();
			Properties p = new Properties();
			// A missing or unreadable file leaves p empty, so every field falls back to
			// environment variables and defaults.
			if (file.canRead()) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					p.load(in);
				} catch (Exception e) {
					Logger.println("A0010", "fail to read " + file + " " + e);
				} finally {
					FileUtil.close(in);
				}
			}
			property = p;
			apply();
		}
		// These steps run outside the lock, after the fields hold the new values; initialized is
		// set only after them, so waitForInit returns only once the whole first reload is done.
		ConfLogSink.apply(this);
		ZipModLoader.load();
		initialized = true;
		ConfObserver.run();
	}

	private void apply() {
		debug = getBoolean("debug", false);
		ONODE_NAME = getValue("NODE_NAME", "");
		// 0 means no node name is set; otherwise the name's hash identifies the node.
		ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);

		cypher_level = getInt("cypher_level", 0);
		encrypt_level = getInt("encrypt_level", 1);
		net_send_queue1_size = getInt("net_send_queue1_size", 512);
		net_send_queue2_size = getInt("net_send_queue2_size", 1024);
		// 5 * 1024 * 1024 = 5,242,880 bytes.
		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 60000);
		valvadex_server_host = getArray("valvadex_server_host", "127.0.0.1");
		valvadex_server_port = getInt("valvadex_server_port", 6600);
		tcp_so_timeout = getInt("tcp_so_timeout", 120000);
		tcp_connection_timeout = getInt("tcp_connection_timeout", 5000);
		shutdown = getBoolean("shutdown", false);

		tcp_socket_timeout_for_master = getInt("tcp_socket_timeout_for_master", 10000);
		net_receive_max_bytes_for_master = getInt("net_receive_max_bytes_for_master", 8 * 1024 * 1024);
		// Null rather than an empty string when unset, as getHost explains.
		master_agent_host = getHost("master_agent_host");
		master_agent_port = getInt("master_agent_port", 6700);
		confbase_agent_host = getHost("confbase_agent_host");
		confbase_agent_port = getInt("confbase_agent_port", 6800);
		node_listen_port = getInt("node_listen_port", 6610);

		// PanicManager sleeps the interval in whole seconds, dividing by it, so it stays >= 1000 ms.
		count_interval = Math.max(1000, getInt("count_interval", 5000));
		collect_interval = getInt("collect_interval", 5000);
		text_reset = getInt("text_reset", 0);
		is_panic_enabled = getBoolean("is_panic_enabled", false);
		debug_system_status = getBoolean("debug_system_status", false);
		panic_manager_init_time = getLong("panic_manager_init_time", 300000);
		panic_manager_shutdown_threshold = getInt("panic_manager_shutdown_threshold", 3);
		collect_apiserver_metric_by_leader = getBoolean("collect_apiserver_metric_by_leader", false);
		pod_query_limit = getInt("pod_query_limit", 500);
		// Names starting with any of these prefixes are matched by StringUtil.hasPrefix, for
		// example "veth1a2b" by "veth".
		excludedNicPrefixes = getArray("excludedNicPrefixes", "veth,docker,cali,flannel,cni,lo");
		helper_embedded = getBoolean("helper_embedded", false);
		// The default follows valvadex.home as it stands at each apply.
		cadvisorPrefix = getValue("cadvisorPrefix", System.getProperty("valvadex.home", "."));
		isNodePerfGolangMode = getBoolean("isNodePerfGolangMode", false);
		nodeperf_childproject_enabled = getBoolean("nodeperf_childproject_enabled", false);
		collect_kube_node_process_metric_enabled = getBoolean("collect_kube_node_process_metric_enabled", false);
		gpuEnabled = getBoolean("gpuEnabled", false);
		valvadex_server_agent_enabled = getBoolean("valvadex_server_agent_enabled", false);
		valvadex_server_agent_pcode = getValue("valvadex_server_agent_pcode", "");
		valvadex_server_agent_path = getValue("valvadex_server_agent_path", "");
		host_path_prefix = getValue("host_path_prefix", CAdvisorHelper.HOSTPATH_PREFIX);
		exception_alert_silent_time = getLong("exception_alert_silent_time", 60000);
		exception_alert_buffer_size = getInt("exception_alert_buffer_size", 100);
		valvadex_sys_log_runtime_enabled = getBoolean("valvadex_sys_log_runtime_enabled", false);
		volume_usage_cache_time = getLong("volume_usage_cache_time", 5000);
		collect_container_last_log = getBoolean("collect_container_last_log", true);
		log_parser_containerd_std_enabled = getBoolean("log_parser_containerd_std_enabled", true);
		log_filter_enabled = getBoolean("log_filter_enabled", false);
		// New set objects on every load: ContainerPods recompiles when the reference changes.
		log_filter_allow_list = getSet("log_filter_allow_list");
		log_filter_deny_list = getSet("log_filter_deny_list");
		collect_foreign_project = getBoolean("collect_foreign_project", false);
		get_apm_container_id_using_valvadex = getBoolean("get_apm_container_id_using_valvadex", false);

		// Exact namespace names checked by isNamespaceBasic.
		namespace_basic = getArray("namespace_basic", "kube-system,kube-public,kube-node-lease");
		ignore_command_prefixes = getArray("ignore_command_prefixes", "/pause");
		ignore_image_prefixes = getArray("ignore_image_prefixes", "");
	}

	/**
	 * Blocks until the first reload has finished.
	 */
	public void waitForInit() {
		// Polls every 100 ms and never returns if reload() is never called.
		while (!initialized) {
			ThreadUtil.sleep(100);
		}
	}

	public void run() {
		// The watcher starts only after the first reload, so its snapshot is already set and it
		// does not load the file a second time straight away.
		waitForInit();
		while (true) {
			ThreadUtil.sleep(1000);
			File file = getPropertyFile();
			// Either the modification time or the length differing counts as a change.
			if (file.lastModified() != loadedModified || file.length() != loadedLength) {
				Logger.println("A0011", "reload " + file);
				reload();
			}
		}
	}

	/**
	 * Environment variables win over the file; the value is trimmed, and null means the key is set
	 * in neither place.
	 */
	public String getValue(String key) {
		String v = System.getenv(key);
		if (v == null)
			v = property.getProperty(key);
		return v == null ? null : v.trim();
	}

	public String getValue(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getValue(key);
		// An empty value keeps the default; any other text except "true" in any case gives false,
		// so "yes" reads as false.
		return StringUtil.isEmpty(v) ? def : Boolean.parseBoolean(v);
	}

	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			// A value that is not a whole number falls back to the default, so "5s" gives def.
			return StringUtil.isEmpty(v) ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private long getLong(String key, long def) {
		try {
			String v = getValue(key);
			return StringUtil.isEmpty(v) ? def : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * An unset or empty host is null: the client stays off.
	 */
	private String getHost(String key) {
		String v = getValue(key);
		return StringUtil.isEmpty(v) ? null : v;
	}

	private String[] getArray(String key, String def) {
		String v = getValue(key, def);
		// A key that is set but empty gives an empty array, not the default, so setting it empty
		// clears the list; "veth, docker" splits into "veth" and "docker".
		return v.isEmpty() ? new String[0] : v.trim().split("\\s*,\\s*");
	}

	private StringLinkedSet getSet(String key) {
		StringLinkedSet set = new StringLinkedSet();
		// Duplicate entries are put into the set one by one.
		for (String s : getArray(key, "")) {
			set.put(s);
		}
		return set;
	}

	/**
	 * Calls the handler with every key starting with the prefix, file keys first, then environment
	 * keys; a key set in both is reported once, with the environment value.
	 */
	public void searchPrefix(String prefix, H2<String, String> handler) throws Exception {
		Map<String, String> env = System.getenv();
		for (String key : property.stringPropertyNames()) {
			if (key.startsWith(prefix) && !env.containsKey(key)) {
				handler.process(key, getValue(key));
			}
		}
		for (Map.Entry<String, String> e : env.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				handler.process(e.getKey(), e.getValue().trim());
			}
		}
	}

	/**
	 * Each call gives the next configured collector host, so reconnects go round the list.
	 */
	public synchronized String getValvadexServerHost() {
		// Takes a local copy because a reload may replace the array during the call; the modulo
		// keeps the index valid when the list has shrunk. With hosts a, b, c and hostIndex 2 the
		// call returns c and resets the index to 0.
		String[] hosts = valvadex_server_host;
		// Only an empty setting gives an empty array, since getArray then returns no entries.
		if (hosts.length == 0)
			return "127.0.0.1";
		String host = hosts[hostIndex % hosts.length];
		hostIndex = (hostIndex + 1) % hosts.length;
		return host;
	}

	public boolean isNamespaceBasic(String ns) {
		// Exact, case-sensitive match; a null namespace matches nothing.
		for (String s : namespace_basic) {
			if (s.equals(ns))
				return true;
		}
		return false;
	}

	public boolean isCommandIgnorable(String command) {
		// Prefix match against ignore_command_prefixes; a null command is never ignorable.
		return command != null && StringUtil.hasPrefix(ignore_command_prefixes, command);
	}

	public boolean isImageIgnorable(String image) {
		return image != null && StringUtil.hasPrefix(ignore_image_prefixes, image);
	}

	/**
	 * Returns the key unchanged.
	 */
	public String getTransformedKubeLabelKey(String key) {
		return key;
	}

	public static String getNodeName() {
		// Reads the setting on each call rather than using the ONODE_NAME field; both come from
		// the same key.
		return getInstance().getValue("NODE_NAME", "");
	}

	public static String getNodeIp() {
		return getInstance().getValue("NODE_IP", "");
	}

	public static String getNodeAgentIp() throws UnknownHostException {
		// The local host's address, not taken from any setting.
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Where the host's root is mounted; /proc and /sys are read under it.
	 */
	public static String getSysPrefix() {
		return getInstance().host_path_prefix;
	}
}
