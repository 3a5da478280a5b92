/*
 * Holds log sink and watch log settings as static fields, which apply refreshes from a Configure.
 * Until apply runs, the fields keep their initializer values. filterWatchdog groups configuration
 * keys of the form watchlog.<id>.<kind> into one WatchLogConfig per id and passes each usable one
 * to the caller's handler.
 */
package valvadex.agent.conf;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ConfLogSink {

	// Configuration flags
	public static boolean logsink_enabled = false;
	/**
	 * These copy logsink_enabled at class load, while it is still false, so every source starts
	 * disabled until apply runs.
	 */
	public static boolean logsink_stdout_enabled = logsink_enabled;
	public static boolean logsink_stderr_enabled = logsink_enabled;
	public static boolean logsink_logback_enabled = logsink_enabled;
	public static boolean logsink_tomcat_enabled = logsink_enabled;
	public static boolean logsink_custom_enabled = logsink_enabled;

	// Queue configuration
	public static int logsink_queue_size = 1000;

	// debug
	public static boolean debug_logsink_enabled = false;
	public static int logsink_line_size = 512;
	public static int debug_logsink_line_limit = 0;

	public static boolean logsink_zip_enabled = true;
	public static int max_buffer_size = 64 * 1024;
	public static int max_wait_time = 2000;
	public static int logsink_zip_min_size = 100;
	public static boolean debug_logsink_zip_enabled = false;
	public static String logsink_zip_libpath;
	
	// WatchLog settings
	public static boolean debug_watchlog = false;
	public static int debug_watchlog_interval;

	public static String kubelet_root_dir = "";

	public static void apply(Configure conf) {

		logsink_enabled = conf.getBoolean("logsink_enabled", false);

		// Each source flag defaults to the master switch, so turning on logsink_enabled enables
		// every source that is not set explicitly.
		logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
		logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
		logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
		logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
		logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);

		logsink_queue_size = conf.getInt("logsink_queue_size", 1000);

		logsink_line_size = conf.getInt("logsink_line_size", 512);
		debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
		debug_logsink_line_limit = conf.getInt("debug_logsink_line_limit", 0);

		// Zip is on only when the master switch is on and logsink_zip_enabled is not set to false.
		logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
		max_buffer_size = conf.getInt("max_buffer_size", 64 * 1024);
		max_wait_time = conf.getInt("max_wait_time", 2000);
		logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
		debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);
		logsink_zip_libpath = conf.getValue("logsink_zip_libpath");
		
		debug_watchlog = conf.getBoolean("debug_watchlog", false);
		// This is read from a key with a _millis suffix and defaults to 300000 ms, while the field
		// holds 0 before apply runs.
		debug_watchlog_interval = conf.getInt("debug_watchlog_interval_millis", 300000);
		kubelet_root_dir = conf.getValue("kubelet_root_dir", "");
	}


	/**
	 * Consider watchlog.app.file=/var/log/a.log: it sets file on the config for id app. Keys that
	 * do not split into exactly three dot-separated parts are ignored.
	 */
	public static void filterWatchdog(final H1<WatchLogConfig> handler) throws Exception {

		final StringKeyLinkedMap<WatchLogConfig> watchlogLookup = new StringKeyLinkedMap<WatchLogConfig>() {
			protected WatchLogConfig create(String logid) {
				return new WatchLogConfig(logid);
			}
		};

		Configure.getInstance().searchPrefix("watchlog.", new H2<String, String>() {
			public void process(String k, String v) throws Exception {
				String[] fields = StringUtil.split(k, '.');
				if (fields == null || fields.length != 3)
					return;

				String logid = fields[1];
				String varkind = fields[2];

				// intern creates the config the first time an id appears, through the overridden
				// create. An id with only unknown kinds still gets an entry, which ok later drops
				// because it has no file.
				WatchLogConfig c = watchlogLookup.intern(logid);
				if ("enabled".equals(varkind)) {
					c.enabled = "true".equals(v);
				} else if ("file".equals(varkind)) {
					c.file = v;
				} else if ("words".equals(varkind)) {
					c.words = v != null ? StringUtil.split(v, ',') : null;
				} else if ("check_interval".equals(varkind)) {
					// An empty check_interval gives 1000, while an id with no check_interval key
					// keeps the constructor default of 10000.
					c.checkInterval = (v != null && v.length() > 0) ? Integer.parseInt(v) : 1000;
				}
			}
		});

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<WatchLogConfig>> entries = watchlogLookup.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<WatchLogConfig> en = entries.nextElement();
			WatchLogConfig c = en.getValue();
			// Only configs with a non-empty file reach the handler; enabled is not checked here,
			// so disabled configs are passed on as well.
			if (c.ok()) {
				handler.process(c);
			}
		}
	}


}
