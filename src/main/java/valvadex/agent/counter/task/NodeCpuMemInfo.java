/*
 * Builds a node CPU and memory pack stamped with the agent's project, object, node and IP identity
 * plus the JVM start time. It lets ValvadexNodeHelper fill in the measurements and acts only if
 * that succeeds. On success it sends the pack, records CPU and memory percentages in
 * CAdvisorHelper, and optionally forwards the pack to ProjectNamespaceHelper.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.util.AgentDebugHelper;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.value.MapValue;

public class NodeCpuMemInfo implements IGeneralProcesser{

	public AbstractPack process(long timestamp) throws IOException {
		SecurityMaster secu=SecurityMaster.getInstance();
		long pcode = secu.PCODE;
		int oid = secu.OID;
		int onode =Configure.getInstance().ONODE;
		SMBasePack p =new SMBasePack();
		p.pcode = pcode;
		p.oid = oid;
		p.onode = onode;
		p.time = timestamp;
		p.os = 9;
		p.ip=secu.IP;

		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		if(p.extra==null) {
			p.extra=new MapValue();
		}
		// The JVM's start time in epoch milliseconds, as given by RuntimeMXBean.
		p.extra.put("agentStartTime", runtimeBean.getStartTime());

		try {
			// When populateBasePack returns false, nothing is recorded or sent for this timestamp.
			if(ValvadexNodeHelper.getInstance().populateBasePack(p, timestamp)){
				if(Configure.getInstance().debug) {
					Logger.println("NodeCpuMemInfo","SMBasePack="+p.pcode+", "+p.oid+", "+p.onode+", "+p.time+", "+p.os+", "+p.ip);
					if(p.cpu!=null)
						Logger.println("NodeCpuMemInfo","CPU="+p.cpu.toJson().toString());
					if(p.memory!=null)
						Logger.println("NodeCpuMemInfo","Memory="+p.memory.toJson().toString());
					if(p.extra!=null)
						Logger.println("NodeCpuMemInfo","Extra="+p.extra.toString());
				}
				// Reads cpu and memory directly, relying on populateBasePack having set both when
				// it returned true.
				CAdvisorHelper.getInstance().putNodePerf("cpu_pct", p.cpu.pct());
				CAdvisorHelper.getInstance().putNodePerf("mem_pct", p.memory.pct());			
				DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
				AgentDebugHelper.getInstance().printMemoryStatus("NodeCpuMem");
				if(Configure.getInstance().nodeperf_childproject_enabled) {
					ProjectNamespaceHelper.getInstance().send(p);
				}
			}
		} catch (IOException e) {
			// Only IOException is caught here; any other exception propagates to the caller.
			Logger.println(this.getClass(), e);
		}

		// Always null: the pack leaves as a side effect, so GeneralTask hands nothing back.
		return null;
	}
}
