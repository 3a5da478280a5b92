/*
 * Turns the scraper's per-process snapshot into one "kube_process" TagCountPack per process, but
 * only when node process metric collection is enabled. Each pack copies pcode, oid, time and onode
 * from the incoming KubeNodePack. Identifying values such as pid, ppid, commands and user go into
 * tags, and measurements go into fields. Each pack is serialized and sent, and it is also handed
 * to the project namespace helper when child-project forwarding is on. Any exception is logged and
 * stops the remaining entries of that call.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.NodeProcessPerf;
import valvadex.agent.scraper.NodeProcessPerfScraper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;

public class ProcessInfo implements ICounterTask {

	/**
	 * Reassigned at the start of every process call and read by sendProcessPerf, so
	 * sendProcessPerf depends on process having fetched it first.
	 */
	StringKeyLinkedMap<NodeProcessPerf> nodeProcessPerfsCache;

	@Override
	public void process(KubeNodePack p) {

		// When disabled, the method returns before touching the scraper, and it logs the reason
		// only in debug mode.
		if (!Configure.getInstance().collect_kube_node_process_metric_enabled) {
			if (Configure.getInstance().debug) {
				Logger.println(this.getClass(),
						"Process metric collection is disabled. Set 'collect_kube_node_process_metric_enabled' to true in valvadex.conf or valvadex-node-agent container environment to enable it.");
			}
			return;
		}

		try {
			nodeProcessPerfsCache = NodeProcessPerfScraper.getInstance().getNodeProcessPerfsCache();
			sendProcessPerf(p);
		} catch (Exception e) {
			Logger.println(this.getClass(), e);
		}
	}

	private void sendProcessPerf(KubeNodePack p) {

		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<NodeProcessPerf>> entries = nodeProcessPerfsCache.entries();

		// Builds one pack per cached entry, so an empty cache sends nothing.
		while (entries.hasMoreElements()) {
			TagCountPack t = new TagCountPack();

			t.pcode = p.pcode;
			t.oid = p.oid;
			t.time = p.time;
			t.onode = p.onode;
			t.putTag("onode", p.onode);
			
			// The node name tag is added only when the pack carries the configured node's id.
			if( p.onode == Configure.getInstance().ONODE ) {
				t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
			}

			t.category = "kube_process";

			t.putTag("agentPcode", p.pcode);
			t.putTag("agentOid", p.oid);

			// Read only after hasMoreElements was true, so nextElement always has an entry here.
			StringKeyLinkedMap.StringKeyLinkedEntry<NodeProcessPerf> entry = entries.nextElement();
			NodeProcessPerf nodeProcessPerf = entry.getValue();

			String ppid = nodeProcessPerf.ppid;
			String pid = nodeProcessPerf.pid;
			float cpu = nodeProcessPerf.cpu;
			long memoryBytes = nodeProcessPerf.memoryBytes;
			float memoryPercent = nodeProcessPerf.memoryPercent;
			String cmd = nodeProcessPerf.cmd1;
			String cmdLine = nodeProcessPerf.cmd2;
			String user = nodeProcessPerf.user;
			String state = nodeProcessPerf.state;
			long createTime = nodeProcessPerf.createTime;
			// createTime is stored as a tag, unlike the other numeric values, which go into
			// fields.
			t.putTag("createTime", createTime);
			long memoryShared = nodeProcessPerf.memoryShared;
			int openFileDescriptors = nodeProcessPerf.openFileDescriptors;
			long rss = nodeProcessPerf.rss;
			long vsz = nodeProcessPerf.vsz;
			int threads = nodeProcessPerf.thcount;

			t.tags.put("ppid", ppid);
			t.tags.put("pid", pid);
			t.tags.put("cmd1", cmd);
			t.tags.put("cmd2", cmdLine);
			t.tags.put("user", user);

			t.fields.put("cpu", cpu);
			t.fields.put("memoryBytes", memoryBytes);
			// The memory percentage is published under the key "memory", and the string state is
			// placed among the fields.
			t.fields.put("memory", memoryPercent);
			t.fields.put("state", state);
			t.fields.put("sharedMemory", memoryShared);
			t.fields.put("openFileDescriptors", openFileDescriptors);
			t.fields.put("rss", rss);
			t.fields.put("vmSize", vsz);
			t.fields.put("threads", threads);

			DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
			// This forwarding happens in addition to the direct send above, not instead of it.
			if (Configure.getInstance().nodeperf_childproject_enabled) {
				ProjectNamespaceHelper.getInstance().send(t);
			}
		}
	}
}
