package valvadex.agent.scraper;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.NodeProcessPerf;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H1;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that asks the container helper for the host's processes every count_interval
 * while process collection is on, and keeps the latest list keyed by pid for ProcessInfo.
 */
public class NodeProcessPerfScraper extends Thread {

	private static NodeProcessPerfScraper instance;

	public static final synchronized NodeProcessPerfScraper getInstance() {
		if (instance == null) {
			instance = new NodeProcessPerfScraper();
			instance.setName("ValvaDex-NodeProcessPerf");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	// Replaced whole on each pass, so a reader iterates one complete list.
	private volatile StringKeyLinkedMap<NodeProcessPerf> nodeProcessPerfsCache = new StringKeyLinkedMap<NodeProcessPerf>();

	/**
	 * Returns the shared snapshot itself, not a copy.
	 */
	public StringKeyLinkedMap<NodeProcessPerf> getNodeProcessPerfsCache() {
		return nodeProcessPerfsCache;
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		while (true) {
			// The flag is read on each pass, so it applies live; while it is off, the last list
			// stays cached.
			if (conf.collect_kube_node_process_metric_enabled) {
				try {
					CAdvisorHelper.getInstance().getProcessPerfs(DateUtil.currentTime(), new H1<NodeProcessPerf[]>() {
						@Override
						public void process(NodeProcessPerf[] perfs) throws Exception {
							StringKeyLinkedMap<NodeProcessPerf> m = new StringKeyLinkedMap<NodeProcessPerf>();
							for (NodeProcessPerf perf : perfs) {
								m.put(perf.pid, perf);
							}
							// The map is published only once complete, so readers never see a
							// partial list.
							nodeProcessPerfsCache = m;
						}
					});
				} catch (Exception e) {
					Logger.println(this.getClass(), e);
				}
			}
			// The loop sleeps after the work, so the first list is ready right after init.
			ThreadUtil.sleep(conf.count_interval);
		}
	}
}
