/*
 * Each pass sleeps one count_interval first, then skips the pass while collect_foreign_project is
 * off, so the setting is rechecked every interval. Packs carry this agent's own pcode, oid and
 * onode, and the foreign project appears only as tags. Containers without a foreign pcode are
 * skipped. An Exception thrown during a pass ends that pass and is logged, and the loop goes on.
 */
package valvadex.agent.sender.tagcount;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.model.ContainerSpec;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that, while collect_foreign_project is on, sends every count_interval one pack
 * per container that carries another project's licence in its env: the container and the
 * pcode (and platform) it belongs to.
 */
public class ContainerForeignProjectMappingSender extends Thread {
	public static final String CATEGORY = "kube_container_foreign_project";

	private static ContainerForeignProjectMappingSender instance;

	public static final synchronized ContainerForeignProjectMappingSender getInstance() {
		if (instance == null) {
			instance = new ContainerForeignProjectMappingSender();
			instance.setName("ValvaDex-ForeignProjectMapping");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		while (true) {
			ThreadUtil.sleep(conf.count_interval);
			if (!conf.collect_foreign_project) {
				continue;
			}
			try {
				SecurityMaster secu = SecurityMaster.getInstance();
				// Computed once per pass, so every pack of a pass shares one bucket; with
				// count_interval 5000, a time of 12345 becomes 10000.
				long time = DateUtil.currentTime() / conf.count_interval * conf.count_interval;
				// Reads the full container list, not the filtered one that the log sink uses.
				for (ContainerSpec cs : ContainerPods.getContainerList()) {
					if (cs.valvadexForeignPcode == null) {
						continue;
					}
					TagCountPack p = new TagCountPack();
					p.pcode = secu.PCODE;
					p.oid = secu.OID;
					p.onode = conf.ONODE;
					p.time = time;
					p.category = CATEGORY;
					p.putTag("containerid", cs.id);
					p.putTag("namespace", cs.namespace);
					p.putTag("pod", cs.podname);
					p.putTag("foreignPcode", cs.valvadexForeignPcode.longValue());
					p.putTag("foreignPlatform", cs.valvadexForeignPlatform);
					DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
				}
			} catch (Exception e) {
				Logger.println(this.getClass(), e);
			}
		}
	}
}
