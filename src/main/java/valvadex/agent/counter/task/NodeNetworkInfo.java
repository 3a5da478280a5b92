/*
 * Samples per-NIC network counters for the node on a background thread and sends them as one
 * SMNetworkPack. process only schedules the work and returns null. The task reads project code,
 * oid and node from SecurityMaster and Configure, then gets NodeNetworkPerf samples from
 * CAdvisorHelper through a callback. Each sample becomes a Network entry whose packet and byte
 * rates come from its difference against the previous sample of the same NIC, kept in nicPerfMap
 * between calls. The pack goes to DataPackSender and, when nodeperf_childproject_enabled is set,
 * also to ProjectNamespaceHelper.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.NodeNetworkPerf;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMNetworkPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class NodeNetworkInfo implements IGeneralProcesser {

	/**
	 * Holds the last sample seen for each NIC name, nested by project code and then oid, so each
	 * round can compute rates against the one before. The overridden create methods build the
	 * inner maps on demand, with setMax set to 2000 at the oid level and 10000 at the NIC level.
	 */
	LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeNetworkPerf>>> nicPerfMap = new LongKeyLinkedMap<IntKeyLinkedMap<StringKeyLinkedMap<NodeNetworkPerf>>>() {
		protected IntKeyLinkedMap<StringKeyLinkedMap<NodeNetworkPerf>> create(long pcode) {
			IntKeyLinkedMap<StringKeyLinkedMap<NodeNetworkPerf>> pcodeMap = new IntKeyLinkedMap<StringKeyLinkedMap<NodeNetworkPerf>>() {
				protected StringKeyLinkedMap<NodeNetworkPerf> create(int oid) {
					StringKeyLinkedMap<NodeNetworkPerf> nicMap = new StringKeyLinkedMap<NodeNetworkPerf>();
					nicMap.setMax(10000);
					return nicMap;
				}
			};
			pcodeMap.setMax(2000);
			return pcodeMap;
		}
	};

	@Override
	public AbstractPack process(final long timestamp) throws IOException {

		SimpleThreadUtil.runAsync(new Runnable() {
			public void run() {
				// Read once before collecting, so every sample in a round gets the same time, and
				// the rate denominator is the gap between rounds.
				long currenttimestamp = DateUtil.currentTime();
				final SecurityMaster secu = SecurityMaster.getInstance();
				final int oid = secu.OID;
				final long pcode = secu.PCODE;
				final int onode = Configure.getInstance().ONODE;

				try {
					CAdvisorHelper.getInstance().getNetworkPerfEx(0, new H1<NodeNetworkPerf[]>() {
						public void process(NodeNetworkPerf[] perfs) throws Exception {
							SMNetworkPack p = new SMNetworkPack();
							p.pcode = pcode;
							p.oid = oid;
							p.onode = onode;
							p.time = timestamp;
							p.os = 9;

							ArrayList<Network> networks = new ArrayList<Network>();
							for (NodeNetworkPerf nodeNetworkPerf : perfs) {

								// The sample's own timestamp is replaced with the round time
								// before the sample becomes the next baseline.
								nodeNetworkPerf.timestamp = currenttimestamp;
								Network n = new Network();
								n.count = 1;
								n.desc = HashUtil.hash(nodeNetworkPerf.name);

								DataTextAgent.getInstance().add((byte) 24, n.desc, nodeNetworkPerf.name);
								ProjectNamespaceHelper.getInstance().addText((byte) 24, n.desc, nodeNetworkPerf.name);
								if (nodeNetworkPerf.rxDropped != null) {
									n.droppedIn = nodeNetworkPerf.rxDropped.longValue();
								}

								if (nodeNetworkPerf.txDropped != null) {
									n.droppedOut = nodeNetworkPerf.txDropped.longValue();
								}
								if (nodeNetworkPerf.rxErrors != null) {
									n.errorIn = nodeNetworkPerf.rxErrors.longValue();
								}

								if (nodeNetworkPerf.txErrors != null) {
									n.errorOut = nodeNetworkPerf.txErrors.longValue();
								}

								n.hwAddr = nodeNetworkPerf.macaddr;

								// With timestamps in milliseconds, the delta over the gap times
								// 1000 is a per-second rate. For example, rxBytes 5000 then 8000
								// with a 3000 ms gap gives (3000/3000)*1000 = 1000 bytes/s. A
								// NIC's first sample has no baseline, so its rates stay at their
								// defaults. The division is in float, so a zero gap yields
								// Infinity or NaN rather than throwing.
								if (nicPerfMap.intern(pcode).intern(oid).containsKey(nodeNetworkPerf.name)) {
									NodeNetworkPerf lastNodeNetworkPerf = nicPerfMap.intern(pcode).intern(oid).get(nodeNetworkPerf.name);
									n.packetIn = (float) (nodeNetworkPerf.rxPackets - lastNodeNetworkPerf.rxPackets) / (nodeNetworkPerf.timestamp - lastNodeNetworkPerf.timestamp) * 1000;
									n.packetOut = (float) (nodeNetworkPerf.txPackets - lastNodeNetworkPerf.txPackets) / (nodeNetworkPerf.timestamp - lastNodeNetworkPerf.timestamp) * 1000;
									n.trafficIn = (float) (nodeNetworkPerf.rxBytes - lastNodeNetworkPerf.rxBytes) / (nodeNetworkPerf.timestamp - lastNodeNetworkPerf.timestamp) * 1000;
									n.trafficOut = (float) (nodeNetworkPerf.txBytes - lastNodeNetworkPerf.txBytes) / (nodeNetworkPerf.timestamp - lastNodeNetworkPerf.timestamp) * 1000;
								}
								// Stored only after the rates are computed, so the comparison
								// above sees the previous round's sample.
								nicPerfMap.intern(pcode).intern(oid).put(nodeNetworkPerf.name, nodeNetworkPerf);

								networks.add(n);
							}

							p.networks = networks.toArray(new Network[perfs.length]);
							DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
							if (Configure.getInstance().nodeperf_childproject_enabled) {
								ProjectNamespaceHelper.getInstance().send(p);
							}

						}
					});
				} catch (Exception e) {
					Logger.println(this.getClass(), e);
				}
			}
		});
		return null;
	}
}
