/*
 * Handles each message a micro agent sends to this node. The payload is decoded to a map and
 * recorded in MicroAgentTable under its "oid". The message is acted on according to its "cmd" and
 * answered on the same Netty channel. Log uploads are queued to TagLogHelper, and tag count
 * uploads go straight out as a TagCountPack. Any message with a container id gets that container's
 * CPU and memory figures from CAdvisorHelper in its reply. Replies use the same 0xcafe and
 * length-prefixed frame that TcpKubeClient reads.
 */
package valvadex.agent.micro;

import io.netty.channel.Channel;

import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.net.micro.BufferUtil;
import valvadex.agent.net.micro.NetData;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.exec.SingletonProcess;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class MicroRequestHandler extends SingletonProcess<NetData> {

	private static MicroRequestHandler instance = null;

	public final synchronized static MicroRequestHandler getInstance() {
		if (instance == null) {
			instance = new MicroRequestHandler();
		}
		return instance;
	}

	public MicroRequestHandler() {
		super(1024);
	}

	public void process(NetData data) throws IOException {
		
		// Every message refreshes the sender's entry, so agents that keep sending stay past the
		// table's one-minute expiry.
		MapValue p = (MapValue) new DataInputX(data.data).readValue();
		MicroAgentTable.getInstance().put(p.getInt("oid"), p);
		MapValue r = new MapValue();
		returnData(p, r);
		ok(data.channel, r);
	}


	public void returnData(MapValue p, MapValue r){
		
		if(p.containsKey("cmd")){			
			String cmd=p.getText("cmd");
			// Unknown commands, and commands that lack their required keys, do nothing, but the
			// message is still answered.
			if (cmd.equals("uploadLogs") && p.containsKey("tags") && p.containsKey("time")) {
				MapValue tags = (MapValue) p.get("tags");
				String containerId = p.getText("container_id");
				Long time = p.getLong("time");				
				if (containerId != null) {
					TagLogHelper.getInstance().uploadLogs(containerId, tags, time);
				}
			} else if (cmd.equals("uploadTagCount") && p.containsKey("tags") && p.containsKey("fields") && p.containsKey("category")) {				
				MapValue tags = (MapValue) p.get("tags");
				MapValue fields = (MapValue) p.get("fields");
				String category = p.getText("category");
				sendTagCountPack(category,tags,fields);
			}
		}
		
		if (p.containsKey("container_id")) {
			String container_id = p.getText("container_id");
			if (container_id != null) {
				try {
					// An exception while reading the metrics puts its message under "err"; fields
					// already added stay in the reply.
					MapValue metrics = CAdvisorHelper.getInstance().internContainerMetrics(container_id);
					r.put("cpu", metrics.getFloat("cpuPerQuota"));
					r.put("cpu_sys", metrics.getFloat("sys"));
					r.put("cpu_user", metrics.getFloat("user"));
					r.put("throttled_periods", metrics.getFloat("throttled_periods"));
					r.put("throttled_time", metrics.getFloat("throttled_time"));
					r.put("cpu_period", metrics.getLong("cpuperiod"));
					r.put("cpu_quota", metrics.getLong("cpuquota"));
					r.put("memory", metrics.getLong("memoryTotalRss"));
					r.put("failcnt", metrics.getLong("failcnt"));
					r.put("limit", metrics.getLong("limit"));
					r.put("maxUsage", metrics.getLong("maxUsage"));
					r.put("metering", metrics.getFloat("cpuCore"));
				} catch (Exception e) {
					r.put("err", e.getMessage());
				 }
			}
		}
	}
	
	private void sendTagCountPack(String category,MapValue tags, MapValue fields){
		TagCountPack pack = new TagCountPack();
		SecurityMaster secu = SecurityMaster.getInstance();
		// The pack carries this agent's identity, not the micro agent's. It is sent through
		// DataPackSender and also handed to ProjectNamespaceHelper.
		pack.onode = Configure.getInstance().ONODE;
		pack.pcode = secu.PCODE;
		pack.oid   = secu.OID;		
		pack.time = DateUtil.now();
		pack.tags = tags;	
		pack.fields = fields;
		pack.category = category;
		DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		ProjectNamespaceHelper.getInstance().send(pack);
	}
	

	private void ok(Channel channel, MapValue r) {
		r.put("ok", true);
		r.put("now", System.currentTimeMillis());
		sendToNode(channel, DataOutputX.toBytes(r));
	}

	private void fail(Channel channel, MapValue r) {
		r.put("fail", true);
		r.put("now", System.currentTimeMillis());
		sendToNode(channel, DataOutputX.toBytes(r));
	}
	
	/**
	 * Frames the payload with 0xcafe and its length. Locking on the channel stops writes from
	 * different threads from interleaving. A channel that isn't writable drops the reply and
	 * returns false.
	 */
	public boolean sendToNode(Channel channel, byte[] p) {
		try {
			DataOutputX out = new DataOutputX();
			out.writeShort(0xcafe);
			out.writeIntBytes(p);
			synchronized (channel) {
				if (channel.isWritable()) {
					BufferUtil.writeFlush(channel, out.toByteArray());
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			Logger.println(this.getClass(), e);
		}
		return false;
	}
}
