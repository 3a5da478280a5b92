/*
 * Links host disk statistics to pod volumes. For each running container, the listener records
 * every mount's host source path, mapped to the container's tags plus host and pod mount paths. A
 * mount is recorded only if ContainerTagHelper already holds tags for that container id.
 * onDiskPerfGather looks its mount point up among those host paths. On a match it builds a
 * "kube_pod_volume" pack with this agent's oid, pcode and node, and hands it to the project
 * namespace helper, sending it directly when that returns false. Unmatched mount points are
 * dropped and logged only in debug mode.
 */
package valvadex.agent.counter.task.facade;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerInfo;
import valvadex.agent.model.ContainerMount;
import valvadex.agent.util.ExceptionUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

public class PodVolumeHelper {

	private static final int MAX_VOLUMES = 3000;

	private static PodVolumeHelper instance;

	public static synchronized PodVolumeHelper getInstance() {
		if (instance == null) {
			instance = new PodVolumeHelper();
		}
		return instance;
	}

	/**
	 * Keyed by host mount source path, so a later mount with the same source replaces the earlier
	 * entry.
	 */
	private StringKeyLinkedMap<MapValue> mountPointLookup = new StringKeyLinkedMap<MapValue>().setMax(MAX_VOLUMES);

	public void onDiskPerfGather(long timestamp, String device, String mountPoint, String fileSystem, Long available, Long capacity,
			float availablePercent, long usedSpace, float usedPercent, Long free, float freePercent) throws Exception {
		if (Configure.getInstance().debug) {
			Logger.println("onDiskPerfGather",
					"device=" + device + "\n" + "mountPoint=" + mountPoint + "\n" + "fileSystem=" + fileSystem + "\n" + "available="
							+ available + "\n" + "capacity=" + capacity + "\n");
		}
		populateTagCountPack(mountPoint, new H1<MapValue>() {
			@Override
			public void process(MapValue mountTags) throws Exception {
				if (Configure.getInstance().debug) {
					Logger.println("onDiskPerfGather.process",
							"device=" + device + "\n" + "mountPoint=" + mountPoint + "\n" + "fileSystem=" + fileSystem + "\n" + "available="
									+ available + "\n" + "capacity=" + capacity + "\n");
				}
				TagCountPack p = new TagCountPack();
				// Container tags are copied first, so hostDevice and hostFileSystem override any
				// tag of the same name.
				p.tags.putAll(mountTags);
				p.tags.put("hostDevice", device);
				p.tags.put("hostFileSystem", fileSystem);
				// available, capacity and free are unboxed here, so they must be non-null, or a
				// NullPointerException leaves onDiskPerfGather.
				p.put("available", available.longValue());
				p.put("capacity", capacity.longValue());
				p.put("availablePercent", availablePercent);
				p.put("usedSpace", usedSpace);
				p.put("usedPercent", usedPercent);
				p.put("free", free.longValue());
				p.put("freePercent", freePercent);
				// Stamped with the gather timestamp rather than the send time.
				p.time = timestamp;
				sendPack(p);
			}
		});
	}

	private void populateTagCountPack(String mountPoint, H1<MapValue> h1) throws Exception {
		// Needs an exact string match with a recorded host source path, so a disk mounted at a
		// parent directory finds nothing.
		if (mountPointLookup.containsKey(mountPoint)) {
			h1.process(mountPointLookup.get(mountPoint));
		} else {
			if (conf.debug) {
				Logger.println("populateTagCountPack", "container not found with mount point " + mountPoint);
			}
		}
	}

	private void sendPack(TagCountPack p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		p.oid = secu.OID;
		p.pcode = secu.PCODE;
		p.onode = Configure.getInstance().ONODE;
		p.category = "kube_pod_volume";
		// Requires a "namespace" tag from the container tags, otherwise toString throws.
		String namespace = p.tags.get("namespace").toString();
		if (!ProjectNamespaceHelper.getInstance().send(namespace, p)) {
			DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		}
	}

	Configure conf = Configure.getInstance();
	
	public H1<ContainerInfo> getContainerInfoListener() {
		PodVolumeHelper helper = this;
		return new H1<ContainerInfo>() {
			@Override
			public void process(ContainerInfo containerInfo) throws Exception {
				// Only running containers are recorded, and entries are never removed by this
				// class.
				if (containerInfo.state.running) {
					helper.addContainerInfo(containerInfo);
				}
			}
		};
	}
	
	protected void addContainerInfo(ContainerInfo c) {
		PodVolumeHelper helper = this;
		for (ContainerMount m : c.mounts) {
			try {
				ContainerTagHelper.getInstance().find(c.id, new H1<MapValue>() {
					@Override
					public void process(MapValue tags) throws Exception {
						MapValue tagsThisTime = new MapValue();
						// A fresh copy per mount keeps each mount's paths out of the tag map held
						// by ContainerTagHelper and out of the other mounts' entries.
						tagsThisTime.putAll(tags);
						tagsThisTime.put("hostMountPath", m.source);
						tagsThisTime.put("podMountPoint", m.destination);
						helper.mountPointLookup.put(m.source, tagsThisTime);
					}
				});
			} catch (Exception e) {
				// A failure on one mount is printed, and the loop moves on to the next mount.
				ExceptionUtil.printStackTrace(e);
			}
		}
	}
}
