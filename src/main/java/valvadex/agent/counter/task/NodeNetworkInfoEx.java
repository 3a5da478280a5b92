/*
 * Collects node network statistics from ValvadexNodeHelper on a background thread and sends them
 * as one SMNetworkPack, while process returns null at once. The helper passes finished Network
 * entries through a callback, so no rates are computed here. The pack carries project code, oid
 * and node from SecurityMaster and Configure. It goes to DataPackSender and, when
 * nodeperf_childproject_enabled is set, also to ProjectNamespaceHelper.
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
import valvadex.agent.model.NodeNetworkPerf;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.Network;
import valvadex.lang.pack.sm.SMNetworkPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class NodeNetworkInfoEx implements IGeneralProcesser {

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
			@Override
			public void run() {
				final SecurityMaster secu = SecurityMaster.getInstance();
				final int oid = secu.OID;
				final long pcode = secu.PCODE;
				final int onode = Configure.getInstance().ONODE;

				SMNetworkPack p = new SMNetworkPack();
				p.pcode = pcode;
				p.oid = oid;
				p.onode = onode;
				p.time = timestamp;
				p.os = 9;
				try {
					ArrayList<Network> networks = new ArrayList<Network>();
					// The array is built from whatever the callback has added by the time
					// getNetworkPerf returns, so entries delivered later would not be in this
					// pack.
					ValvadexNodeHelper.getInstance().getNetworkPerf(new H1<Network>() {
						@Override
						public void process(Network network) throws Exception {
							networks.add(network);
						}
					});
					p.networks = networks.toArray(new Network[0]);
					DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));

					if (Configure.getInstance().nodeperf_childproject_enabled) {
						ProjectNamespaceHelper.getInstance().send(p);
					}

				} catch (Exception e) {
					// Any exception from collecting, serializing or sending is logged here, and
					// nothing is sent again for this round.
					Logger.println(this.getClass(), e);
				}
			}
		});
		return null;
	}
}
