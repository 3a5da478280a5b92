/*
 * Watches named failure scores and ends the JVM when one grows too large. Callers get an H2
 * tracker from getTracker. Each failed report adds one to that name's Counter and each success
 * resets it, so a score counts consecutive failures. A single daemon thread, started lazily by
 * getInstance, wakes on aligned time boundaries and waits out a grace period. It then scans every
 * counter, and once a score passes the threshold it logs shell diagnostics and calls
 * System.exit(0).
 */
package valvadex.exec;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.ProcessUtil;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class PanicManager extends Thread {
	private static PanicManager instance;
	private PanicManager() {
	}
	/**
	 * Synchronized so that concurrent first callers start only one thread. As a daemon thread it
	 * does not keep the JVM alive on its own.
	 */
	public static final synchronized PanicManager getInstance() {
		if (instance == null) {
			instance = new PanicManager();
			instance.setName("ValvaDex-Panic-Manager");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	Configure conf = Configure.getInstance();
	
	/**
	 * Keyed by tracker name; the create override builds a zeroed Counter for a name.
	 */
	private StringKeyLinkedMap<Counter> panicScoreCache = new StringKeyLinkedMap<Counter>() {
		protected Counter create(String name) {
			return new Counter(name);
		}
	};
	static class Counter {
		private String name;
		private int counter;
		public Counter(String name) {
			this.name = name;
			this.counter = 0;
		}
		/**
		 * Non-positive amounts are ignored, so a score only drops through reset.
		 */
		public void add(int i) {
			if (i > 0) {
				counter += i;
			}
		}
		public void reset() {
			counter = 0;
		}
		public int getValue() {
			return counter;
		}
	}
	
	public void run() {
		conf.waitForInit();

		// The interval is read once, so later changes to count_interval do not change the period.
		// Exceptions thrown during a pass are logged, and the loop keeps running.
		int interval = conf.count_interval;
		for (int i = 1;; i++) {
			sleepx(interval/1000);
			
			try {
				if (conf.is_panic_enabled && isInitialized()) {
					evaluate();
				}
			} catch (RuntimeException e) {
				Logger.println(this.getClass(), e);

			} catch (Exception e) {
				Logger.println(this.getClass(), e);

			}
			// Diagnostics are dumped only on even passes, so they appear every second period.
			if (i % 2 == 0 && conf.debug_system_status) {
				printSystemStatus();
			}
		}
	}
	final static private long start = DateUtil.currentTime();
	
	/**
	 * start is fixed when the class loads, so this stays false until panic_manager_init_time has
	 * elapsed since then.
	 */
	private boolean isInitialized() {
		final long time = DateUtil.currentTime();
		
		return time-start > conf.panic_manager_init_time;
	}
	
	private void evaluate() {
		StringEnumer keys = panicScoreCache.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextString();
			Counter counter = panicScoreCache.get(key);
			// The test is strictly greater: with a threshold of 3, the fourth consecutive failure
			// causes the exit on the next pass.
			if (counter != null && counter.getValue() > conf.panic_manager_shutdown_threshold) {
				Logger.info("PanicManager", "counter "+key + " score:"+ counter.getValue() +" over threshold: "+ conf.panic_manager_shutdown_threshold);
				printSystemStatus();
				Logger.info("PanicManager", " exiting as 0");
				System.exit(0);
			}
		}
	}
	
	private void printSystemStatus() {
		Logger.info("PanicManager", " df -h");
		try { 
			ProcessUtil.execute(new String[] { "df", "-h" }, new H1<String>() { 
				public void process(String line) throws Exception { 
					Logger.info("PanicManager",  line);
				}
			});
		} catch (Exception e) { 
			ExceptionUtil.ignore(e);
		}
		Logger.info("PanicManager", " ps -ef");
		try { 
			ProcessUtil.execute(new String[] { "ps", "-ef" }, new H1<String>() { 
				public void process(String line) throws Exception { 
					Logger.info("PanicManager",  line);
				}
			});
		} catch (Exception e) { 
			ExceptionUtil.ignore(e);
		}

		Logger.info("PanicManager", " netstat -an");
		try { 
			ProcessUtil.execute(new String[] { "netstat", "-an" }, new H1<String>() { 
				public void process(String line) throws Exception { 
					Logger.info("PanicManager",  line);
				}
			});
		} catch (Exception e) { 
			ExceptionUtil.ignore(e);
		}
		
		// Runs one traceroute per configured host to the shared port. Each command's failure is
		// ignored, so the remaining commands still run.
		for (String whataphost : conf.valvadex_server_host) {
	
			Logger.info("PanicManager", " tcptraceroute "+whataphost+" "+conf.valvadex_server_port);
			try { 
				ProcessUtil.execute(new String[] {"tcptraceroute", whataphost, Integer.toString(conf.valvadex_server_port)}, new H1<String>() { 
					public void process(String line) throws Exception { 
						Logger.info("PanicManager",  line);
					}
				});
			} catch (Exception e) { 
				ExceptionUtil.ignore(e);
			}
		}

		
	}
	/**
	 * Sleeps a fixed 2 s, then polls every 200 ms until the epoch second is a multiple of
	 * interval. For example, with interval 5 a call at second 101 resumes at 103 and returns at
	 * 105. The initial sleep stops a call made exactly on a boundary from returning at once.
	 */
	static void sleepx(int interval) {
		ThreadUtil.sleep(2000);
		// adjust time check
		for (;;) {
			final long now = DateUtil.currentTime()/1000;
			if (now == (now / interval * interval)) {
				break;
			} else {
				ThreadUtil.sleep(200);
			}
		}
	}
	/**
	 * The handler ignores action; only isSuccess decides between reset and increment.
	 */
	public H2<String,Boolean> getTracker(final String name) {
		final PanicManager panicManager = this;
		return new H2<String, Boolean>() {
			public void process(String action, Boolean isSuccess) throws Exception {
				if (isSuccess) {
					panicManager.resetPanicScore(name);
				} else {
					panicManager.addPanicScore(name, 1);
				}
			}
		};
	}

	private void debug(String s) {
		if (conf.debug) {
			Logger.println("PanicManager", s);
		}
	}
	protected void addPanicScore(String name, int i) {
		panicScoreCache.intern(name).add(i);
	}

	protected void resetPanicScore(String name) {
		panicScoreCache.intern(name).reset();
	}

	
}
