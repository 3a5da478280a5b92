/*
 * Per-tick task that keeps the agent's boot and name information flowing and stamps each node pack
 * with the container hash. process resends the boot pack on a long timer driven by startTime, and
 * re-registers namespace info on every call. It re-adds the name text entries through sendName,
 * which is throttled separately by last_name_sent, and resets DataTextAgent once the TCP session
 * has been connected for more than 5 seconds.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.net.TcpSession;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.ParamPack;

public class AgentInfo implements ICounterTask {
	public static ParamPack info;
	public long startTime = System.currentTimeMillis();
	public void process(KubeNodePack p) {
		long now = System.currentTimeMillis();
		// The first boot send happens on the first tick more than 5 minutes after construction.
		// startTime then moves 12 hours past now, so the next send waits about 12h5m; for example,
		// a send at T leads to the next at T+12h+5m or later.
		if (now > startTime+1000*60*5) {
			startTime = now+1000*60*60*12;
			DataPackSender.sendBoot(info);
		}
		ProjectNamespaceHelper.getInstance().onNewNamespace(info);
		sendName(now);
		p.container_id = KubeUtil.container_hash;

		// A value of 0 means no connection has been recorded yet, so no reset happens until one
		// exists.
		if (TcpSession.last_connected_time > 0 && now>TcpSession.last_connected_time + 5000) {
			DataTextAgent.getInstance().reset();
		}
	}

	private long last_name_sent=0;
	private void sendName(long now) {
		// Sends at most once per 5 minutes; the first call always passes because last_name_sent
		// starts at 0.
		if(now-last_name_sent<5*60*1000){
			return;
		}
		last_name_sent = now;
		Configure conf = Configure.getInstance(); 
		if(conf.ONODE!=0){
			// Each entry goes to both DataTextAgent and ProjectNamespaceHelper under the same type
			// code, keeping the two registries in step.
			DataTextAgent.getInstance().add((byte)63,conf.ONODE, conf.ONODE_NAME);
			ProjectNamespaceHelper.getInstance().addText((byte)63,conf.ONODE, conf.ONODE_NAME);
		}
		SecurityMaster sm = SecurityMaster.getInstance();
		if(sm.ONAME!=null){
			DataTextAgent.getInstance().add((byte)13,sm.OID, sm.ONAME);
			ProjectNamespaceHelper.getInstance().addText((byte)13,sm.OID, sm.ONAME);
		}
		if(KubeUtil.container_hash!=0){
			DataTextAgent.getInstance().add((byte)60,KubeUtil.container_hash, KubeUtil.container_id);
			ProjectNamespaceHelper.getInstance().addText((byte)60,KubeUtil.container_hash, KubeUtil.container_id);
		}
	}

}
