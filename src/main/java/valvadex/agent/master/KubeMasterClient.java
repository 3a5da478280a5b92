/*
 * Runs as a daemon thread that every three seconds registers this node agent with the master agent
 * and refreshes lookup tables from the reply. process collects the oids of the micro agents held
 * in MicroAgentTable, and prepare builds the "regist" request. send writes it over a kept
 * TcpKubeClient connection, and result decodes the framed reply as a map. Each lookup map present
 * in the reply replaces the stored one, and the project route map goes to ValvadexProjectHelper; a
 * key missing from a reply leaves earlier data in place. The getters return null, or skip their
 * callback, until a reply has filled the maps.
 */
package valvadex.agent.master;

import java.net.UnknownHostException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ValvadexProjectHelper;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.value.IntArray;
import valvadex.lang.value.MapValue;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.StopWatch;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class KubeMasterClient extends Thread {
	private static final String PROJECT_ROUTE = "project_route";
	private static final String CO_NS_LOOKUP = "coNsLookup";
	private static final String NO_POD_CO = "noPodCo";
	private static final String POD_REPLICASET_LOOKUP = "podReplicasetLookup";
	private static final String POD_REPLICATIONCONTROLLER_LOOKUP = "podReplicationcontrollerLookup";
	private static final String RS_PARENT_LOOKUP = "rsParentLookup";
	private static final String JOB_PARENT_LOOKUP = "jobParentLookup";

	private static KubeMasterClient instance = null;
	/**
	 * The first call creates and starts the polling thread, so asking for the instance begins the
	 * registration loop.
	 */
	public synchronized static final KubeMasterClient getInstance() {
		if (instance == null) {
			instance = new KubeMasterClient();
			instance.setDaemon(true);
			instance.setName(KubeMasterClient.class.getSimpleName());
			instance.start();			
		}
		return instance;
	}
	
	/*
	 * Lookup data received periodically from the master agent:
	 * pod replicaset / replication controller, replicaset and job parents,
	 * and container namespaces.
	 */
	private MapValue podReplicaSet ;
	private MapValue podReplicationController ;
	private MapValue rsParentLookup ;
	private MapValue jobParentLookup ;
	private MapValue coNs;
	
	@Override
	public void run() {
		
		while (true) {

			// The sleep comes before each round, so the first registration happens about three
			// seconds after start.
			ThreadUtil.sleep(3000);
			
			// Failures are logged and the loop goes on, so one bad round doesn't end the thread.
			try {
				process();
			} catch (Throwable t) {
				Logger.println(this.getClass(), t);
			}
		}
	}

	public void process() {
		
		IntSet micros = MicroAgentTable.getInstance().getOidSet();
		MapValue p = prepare(micros);
		MapValue ret = send(p);
		// A null reply (no host, no connection, failed read or undecodable bytes) keeps all
		// previously stored lookups.
		if (ret == null)
			return;

		if(ret.containsKey(POD_REPLICASET_LOOKUP)){
			podReplicaSet = ret.getMap(POD_REPLICASET_LOOKUP);
		}
		if(ret.containsKey(POD_REPLICATIONCONTROLLER_LOOKUP)){
			podReplicationController = ret.getMap(POD_REPLICATIONCONTROLLER_LOOKUP);
		}
		if(ret.containsKey(RS_PARENT_LOOKUP)){
			rsParentLookup = ret.getMap(RS_PARENT_LOOKUP);
		}
		if(ret.containsKey(JOB_PARENT_LOOKUP)){
			jobParentLookup = ret.getMap(JOB_PARENT_LOOKUP);
		}
		if(ret.containsKey(CO_NS_LOOKUP)){
			coNs = (MapValue) ret.get(CO_NS_LOOKUP);
		}


		if (ret.containsKey(PROJECT_ROUTE)) {
			MapValue routedb = ret.getMap(PROJECT_ROUTE);
			ValvadexProjectHelper.getInstance().setRouting(routedb);
		}
		

	}
	private MapValue prepare(IntSet micros) {
		SecurityMaster secu = SecurityMaster.getInstance();
		MapValue p = new MapValue();
		// Identity fields come from SecurityMaster and node fields from Configure.
		p.put("cmd", "regist");
		p.put("pcode", secu.PCODE);
		p.put("oid", secu.OID);
		p.put("kube.node", true);
		p.put("time", System.currentTimeMillis());
		p.put("oname", secu.ONAME);
		p.put("ip", IPUtil.toString(secu.IP));
		p.put("nodeip", Configure.getNodeIp());
		p.put("nodename", Configure.getNodeName());
		
		// If the node agent address can't be resolved, that key is left out and the request is
		// still sent.
		try {
			p.put("node.agent.ip", Configure.getNodeAgentIp());
		} catch (UnknownHostException e) {
			Logger.println(this.getClass(), e);
		}
		p.put("node.agent.port", Configure.getInstance().node_listen_port);

		p.put("hostname", SysJMX.getHostName());
		// The oids of micro agents that have reported within the table's keep time, as collected
		// in process.
		p.put("micros", new IntArray(micros.toArray()));

		return p;
	}
	
	private MapValue send(MapValue p) {
		if (Configure.getInstance().master_agent_host == null) {
			Logger.println("KubeMasterClient", 10, "master_agent_host=null");
			return null;
		}
		// Used only to show in the failure log how long the exchange took.
		StopWatch st = new StopWatch();
		try {
			TcpKubeClient client = getClient();
			if (client == null) {
				return null;
			}
			client.send(DataOutputX.toBytes(p));
			byte[] out = client.read();
			return result(out);			
		} catch (Throwable t) {
			Logger.println("KubeMasterClient", 10, t.toString() + " " + st.getTime() +" ms");
			return null;
		}
	}

	private TcpKubeClient gclient = null;

	/**
	 * A new connection is opened only when there is none or the previous one was closed. If the
	 * open fails, null is returned and the next round tries again.
	 */
	private synchronized TcpKubeClient getClient() {
		if (gclient == null || gclient.isOpen() == false) {
			TcpKubeClient client = new TcpKubeClient();
			boolean ok = client.open(Configure.getInstance().master_agent_host, Configure.getInstance().master_agent_port);
			if (ok == false) {
				return null;
			}
			if (gclient != null) {
				gclient.close();
			}
			gclient = client;
		}
		return gclient;
	}
	
	/**
	 * A null input (failed read) or a decoded value that is not a MapValue gives null. The cast
	 * error is caught like any decode error.
	 */
	private MapValue result(byte[] out) {
		if (out == null)
			return null;
		try {
			return (MapValue) new DataInputX(out).readValue();
		} catch (Exception e) {
			Logger.println(this.getClass(), e);
			return null;
		}
	}

	
	public String getReplicasetByPod(String podname){
		if(podReplicaSet != null){
			return podReplicaSet.getText(podname);
		}
		return null;
	}
	
	public String getReplicationcontrollerByPod(String podname){
		if(podReplicationController != null){
			return podReplicationController.getText(podname);
		}
		return null;
	}
	
	public String getNamespaceByContainerId(String id){
		if(coNs != null){
			return coNs.getText(id);
		}
		return null;
	}
	/**
	 * Looks up by namespace, then by replicaset name, and calls h2 with parentKind and parentName
	 * only when both levels exist and are non-empty; otherwise h2 is not called.
	 */
	public void getParentByReplicaset(String ns, String rsname, H2<String, String> h2) throws Exception{
		if(rsParentLookup == null)
			return;

		MapValue nsRsLookup = rsParentLookup.getMap(ns);
		if(nsRsLookup == null || nsRsLookup.size()<1)
			return;

		MapValue rsParent = nsRsLookup.getMap(rsname);
		if(rsParent == null || rsParent.size() < 1)
			return;

		h2.process(rsParent.getText("parentKind"),rsParent.getText("parentName"));

	}

	/**
	 * The same two-level lookup in the job table, passing only parentName to h1.
	 */
	public void getParentByJob(String ns, String jobname, H1<String> h1) throws Exception{
		if(jobParentLookup == null)
			return;

		MapValue nsJobLookup = jobParentLookup.getMap(ns);
		if(nsJobLookup == null || nsJobLookup.size()<1)
			return;

		MapValue jobParent = nsJobLookup.getMap(jobname);
		if(jobParent == null || jobParent.size() < 1)
			return;
		
		h1.process(jobParent.getText("parentName"));
	}
}
