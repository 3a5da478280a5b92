/*
 * Sends node disk statistics taken directly as ready-made Disk objects from ValvadexNodeHelper.
 * Each call schedules a background job that collects the disks into one SMDiskPack stamped with
 * project, object and node identity and the call's timestamp. The job sends the pack and forwards
 * it to ProjectNamespaceHelper when child-project node perf is enabled. process itself returns
 * null immediately.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.NodeDiskStats;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.Disk;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class NodeDiskInfoEx implements IGeneralProcesser {
	/**
	 * Nested map from pcode to oid to a string-keyed stats map, built lazily through the create
	 * overrides with setMax limits of 2000 and 10000.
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
		SimpleThreadUtil.runAsync(new Runnable() {
			@Override
			public void run() {
				SecurityMaster secu = SecurityMaster.getInstance();
				final int oid = secu.OID;
				final long pcode = secu.PCODE;
				final int onode = Configure.getInstance().ONODE;
				try {
					SMDiskPack p = new SMDiskPack();
					p.pcode = pcode;
					p.oid = oid;
					p.onode = onode;
					p.time = timestamp;
					p.os = 9;
					ArrayList<Disk> disks = new ArrayList<>();
					// The pack holds whatever the callback has added by the time getDiskPerfEx
					// returns.
					ValvadexNodeHelper.getInstance().getDiskPerfEx(new H1<Disk>() {

						@Override
						public void process(Disk disk) throws Exception {
							disks.add(disk);
						}
						
					});
					// A zero-length array argument lets toArray size the result; no disks gives an
					// empty array, and the pack is still sent.
					p.disks = disks.toArray(new Disk[0]);
					DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
					if(Configure.getInstance().nodeperf_childproject_enabled) {
						ProjectNamespaceHelper.getInstance().send(p);
					}
				} catch (Exception e) {
					// Unlike NodeDiskInfo, failures here are logged whether or not debug mode is
					// on.
					Logger.println(this.getClass(), e);
				}
			}
		});
		// Returns before the background job has collected or sent anything.
		return null;
	}

}
