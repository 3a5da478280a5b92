/*
 * Collects node disk statistics on a background thread each time it is invoked. CAdvisorHelper
 * supplies one array of disk entries per run. From that array, sendDiskPerf turns the entries into
 * an SMDiskPack whose device, mount point and filesystem are sent as hashes registered as text,
 * and sendPodVolPerf passes each entry to PodVolumeHelper. process returns null at once, so
 * results and failures never reach the caller.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.NodeDiskPerf;
import valvadex.agent.model.NodeDiskStats;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class NodeDiskInfo implements IGeneralProcesser {
	/**
	 * Nested map from pcode to oid to a string-keyed stats map; inner levels are created through
	 * the create overrides with setMax limits of 2000 and 10000.
	 */
	LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>> diskIOMap = new LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>>() {
		protected IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>> create(final long pcode) {
			IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>> pcodeMap = new IntKeyLinkedMap<StringKeyLinkedMap<NodeDiskStats>>() {
				protected StringKeyLinkedMap<NodeDiskStats> create(final int oid) {
					StringKeyLinkedMap<NodeDiskStats> diskMap = new StringKeyLinkedMap<>();
					diskMap.setMax(10000);
					return diskMap;
				}

			};
			pcodeMap.setMax(2000);
			return pcodeMap;
		}
	};

	
	@Override
	public AbstractPack process(final long timestamp) throws IOException {
		// timestamp is final so the async job reports the time of the call that scheduled it, not
		// the time it runs.
		SimpleThreadUtil.runAsync(new Runnable() {
			@Override
			public void run() {
				DateUtil.currentTime();
				SecurityMaster secu = SecurityMaster.getInstance();
				// Identity values are read when the job runs, not when process was called.
				final int oid = secu.OID;
				final long pcode = secu.PCODE;
				final int onode = Configure.getInstance().ONODE;
				try {
					CAdvisorHelper.getInstance().getDiskPerfEx(0, new H1<NodeDiskPerf[]>() {

						@Override
						public void process(NodeDiskPerf[] diskPerfs) throws Exception {
							// The disk pack is sent before the pod-volume pass, both from the same
							// snapshot of entries.
							sendDiskPerf(diskPerfs);
							sendPodVolPerf(diskPerfs);
						}

						private void sendPodVolPerf(NodeDiskPerf[] diskPerfs) {
							if(Configure.getInstance().debug) {
								Logger.green("sendPodVolPerf", "start");
							}
							// Each entry is handled on its own; a failure is printed and the loop
							// moves to the next one.
							for (NodeDiskPerf nodeDiskPerf : diskPerfs) {
								PodVolumeHelper helper = PodVolumeHelper.getInstance();
								try {
									helper.onDiskPerfGather(timestamp, nodeDiskPerf.device, nodeDiskPerf.mountPoint, nodeDiskPerf.fileSystem
										, nodeDiskPerf.available, nodeDiskPerf.capacity, nodeDiskPerf.availablePercent, nodeDiskPerf.usedSpace, nodeDiskPerf.usedPercent
										, nodeDiskPerf.free, nodeDiskPerf.freePercent);
								} catch (Exception e) {
									ExceptionUtil.printStackTrace(e);
								}
							}
						}

						private void sendDiskPerf(NodeDiskPerf[] diskPerfs) {
							SMDiskPack p = new SMDiskPack();
							p.pcode = pcode;
							p.oid = oid;
							p.onode = onode;
							p.time = timestamp;
							p.os = 9;
							ArrayList<Disk> disks = new ArrayList<>();
							for (NodeDiskPerf nodeDiskPerf : diskPerfs) {
								try {
									Disk d = new Disk();
									d.count = 1;
										// Device, mount point and filesystem travel as integer
										// hashes; each string is registered under its type code in
										// both text registries so it can be resolved later.
										d.deviceId = HashUtil.hash(nodeDiskPerf.device);
										DataTextAgent.getInstance().add((byte) 21, d.deviceId, nodeDiskPerf.device);
										ProjectNamespaceHelper.getInstance().addText((byte) 21, d.deviceId, nodeDiskPerf.device);
									d.mountPoint = HashUtil.hash(nodeDiskPerf.mountPoint);
										DataTextAgent.getInstance().add((byte) 22, d.mountPoint, nodeDiskPerf.mountPoint);
										ProjectNamespaceHelper.getInstance().addText((byte) 22, d.mountPoint, nodeDiskPerf.mountPoint);
									d.fileSystem = HashUtil.hash(nodeDiskPerf.fileSystem);
										DataTextAgent.getInstance().add((byte) 23, d.fileSystem, nodeDiskPerf.fileSystem);
										ProjectNamespaceHelper.getInstance().addText((byte) 23, d.fileSystem, nodeDiskPerf.fileSystem);
									d.freeSpace = nodeDiskPerf.available;
									d.totalSpace = nodeDiskPerf.capacity;
									d.freePercent = nodeDiskPerf.availablePercent;
									d.usedSpace = nodeDiskPerf.usedSpace;
									d.usedPercent = nodeDiskPerf.usedPercent;

									d.blksize = nodeDiskPerf.Blksize;
									// ReadIops and ReadBps are converted through floatValue. A
									// null here throws, and the per-disk catch below then skips
									// this disk.
									d.readIops = nodeDiskPerf.ReadIops.floatValue();
									d.writeIops = nodeDiskPerf.WriteIops;
									d.queueLength = nodeDiskPerf.QueueLength;
									d.readBps = nodeDiskPerf.ReadBps.floatValue();
									d.writeBps = nodeDiskPerf.WriteBps;
									d.ioPercent = nodeDiskPerf.IOPercent;
									d.inodeTotal = nodeDiskPerf.InodeTotal;
									d.inodeUsed = nodeDiskPerf.InodeUsed;
									d.inodeUsedPercent = nodeDiskPerf.InodeUsedPercent;
									
									disks.add(d);
								} catch (Exception e) {
									if (Configure.getInstance().debug) {
										Logger.red("error=" + e.getMessage());
									}
								}
							}
							// The pack is sent even when no disk made it into the list.
							p.disks = disks.toArray(new Disk[disks.size()]);
							DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
							if(Configure.getInstance().nodeperf_childproject_enabled) {
								ProjectNamespaceHelper.getInstance().send(p);
							}
						}

					});

				} catch (Exception e) {
					// Failures of the whole run are logged only in debug mode.
					if (Configure.getInstance().debug) {
						Logger.println(this.getClass(), e);
					}
				}
			}
		});

		// Returns before the background work has run.
		return null;
	}



}
