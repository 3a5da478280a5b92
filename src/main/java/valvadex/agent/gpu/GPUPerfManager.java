/*
 * A daemon thread that, through a SimplePeriodicRunner built with 30000, asks NvidiaHelper for GPU
 * records. Each record is sent as a "container_gpu" TagCountPack stamped with the cycle time,
 * project code, node name and node hash, plus a container id when one can be resolved. A pack is
 * offered to ProjectNamespaceHelper for its namespace first, and goes to DataPackSender under the
 * agent OID only when that returns false. Exceptions from a cycle are printed, and the loop
 * carries on after a 100 ms sleep.
 */
package valvadex.agent.gpu;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.SimplePeriodicRunner;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

public class GPUPerfManager extends Thread {

	private static GPUPerfManager instance;

	/**
	 * init runs before start, so run never sees the runner or lookup map as null.
	 */
	public static final synchronized GPUPerfManager getInstance() {
		if (instance == null) {
			instance = new GPUPerfManager();
			instance.init();
			instance.setName("ValvaDex-Node-GPU-Perf");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private SimplePeriodicRunner nvidiaGather;

	/**
	 * Keeps one ContainerIdent per "namespace/pod/container" key; intern creates it on first use
	 * and keeps it for later cycles.
	 */
	private StringKeyLinkedMap<ContainerIdent> containerIdentLookup;

	private void init() {
		this.nvidiaGather = new SimplePeriodicRunner(30000);

		this.containerIdentLookup = new StringKeyLinkedMap<ContainerIdent>() {
			protected ContainerIdent create(String key) {
				return new ContainerIdent();
			}
		};
	}

	public void run() {

		while (true) {
			try {
				this.nvidiaGather.run(new H1<Long>() {
					public void process(Long time) throws Exception {
						// Captured once, so every pack produced by one gather cycle carries the
						// same time.
						final long now = time;
						NvidiaHelper.getInstance().gatherPerf(new H1<SimpleGpuPerf>() {

							public void process(final SimpleGpuPerf perf) throws Exception {
							
								final TagCountPack p = new TagCountPack();
								p.category = "container_gpu";
								p.pcode = SecurityMaster.getInstance().PCODE;
								p.time = now;
								// The container id is added first, and populateFields runs later,
								// so a record field with the same key would overwrite it.
								populateContainerIdent(perf.namespace, perf.podname, perf.container,
										new H2<String, String>() {
											public void process(String k, String v) throws Exception {
												p.fields.put(k, v);
											}
										});
							
								p.fields.put("onodeName", System.getenv("NODE_NAME"));
								p.fields.put("onode", HashUtil.hash(System.getenv("NODE_NAME")));

								perf.populateTags(p.tags);

								perf.populateFields(p.fields);
								// A false result means the namespace helper did not take the pack,
								// so it is sent directly instead.
								if (!ProjectNamespaceHelper.getInstance().send(perf.namespace, p)) {
									DataPackSender.send(SecurityMaster.getInstance().OID, p.getPackType(),
											DataOutputX.toBytes(p));
								}
							}

						});
					}
				});
			} catch (RuntimeException e) {
				ExceptionUtil.printStackTrace(e);
			} catch (Exception e) {

				ExceptionUtil.printStackTrace(e);
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {
				ExceptionUtil.ignore(e);
			}
		}

	}

	private void populateContainerIdent(String namespace, String podname, String container,
			H2<String, String> handler) throws Exception {
		// For namespace "default", pod "trainer-0" and container "cuda" the key is
		// "default/trainer-0/cuda". A null part is appended as "null", and findIdent then returns
		// without calling the handler.
		StringBuffer k = new StringBuffer().append(namespace).append("/").append(podname).append("/").append(container);
		this.containerIdentLookup.intern(k.toString()).findIdent(namespace, podname, container, handler);
	}

}
