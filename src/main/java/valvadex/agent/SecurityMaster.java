package valvadex.agent;

import java.net.InetAddress;

import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * The agent's identity toward the collector. PCODE comes only from an accepted licence; while it
 * is 0 TcpSession does not connect.
 */
public class SecurityMaster {

	private static SecurityMaster instance;

	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	/**
	 * The dummy passes data through unchanged until a session key replaces it.
	 */
	public Cypher cypher = Cypher.dummy;

	private SecurityMaster() {
		try {
			// A licence that throws leaves PCODE at 0, and the agent then stays unconnected.
			PCODE = License.getKey(Configure.getInstance().getValue("license", "")).pcode;
		} catch (RuntimeException e) {
			Logger.println("A0020", "the licence was refused (" + e.getMessage() + "), so the agent does not connect");
		}
	}

	/**
	 * Names the agent from the oname_pattern setting (default {nodename}) and the local address
	 * of the collector socket.
	 */
	public void decideAgentOnameOid(String localAddr) {
		Configure conf = Configure.getInstance();
		String node = Configure.getNodeName();
		OidUtil oid = new OidUtil();
		oid.setIp(localAddr);
		oid.setHostName(SysJMX.getHostName());
		oid.setPort(conf.node_listen_port);
		oid.setPid(SysJMX.getProcessPID());
		oid.setType(StringUtil.nullToEmpty(System.getProperty("valvadex.type")));
		// Without NODE_NAME the host name stands in as the node name.
		oid.setNodeName(StringUtil.isEmpty(node) ? SysJMX.getHostName() : node);
		oid.setSysProperties();
		ONAME = oid.mkOname(conf.getValue("oname_pattern", "{nodename}"));
		// Derived from ONAME alone, so the same name always gives the same OID.
		OID = OidUtil.mkOid(ONAME);
		try {
			// Any failure to resolve or convert leaves IP at 0.
			IP = DataInputX.toInt(InetAddress.getByName(localAddr).getAddress(), 0);
		} catch (Exception e) {
			IP = 0;
		}
		// Published as system properties for code that reads them rather than this class.
		System.setProperty("valvadex.oname", ONAME);
		System.setProperty("valvadex.oid", Integer.toString(OID));
	}
}
