/*
 * Stamps outgoing packs with this agent's identity and queues their serialized bytes on the
 * TcpRequestMgr singleton. Each method except sendOneway picks the leading byte passed to add from
 * conf.encrypt_level. sendOneway always uses 4 and forwards a license hash. Callers that pass raw
 * bytes must stamp and serialize them first.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.util.DateUtil;

public class DataPackSender {
	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	private static Configure conf = Configure.getInstance();

	/**
	 * Maps encrypt_level 1 to byte 0, 2 to byte 1 and any other value to 2, one step lower than
	 * the pack methods below. A null array is dropped without queuing.
	 */
	public static void send(int oid, short packType, byte[] p) {
		if (p == null)
			return;

		switch (conf.encrypt_level) {
			case 1:
				TcpRequestMgr.getInstance().add((byte) 0, true, oid, packType, p);
				break;
			case 2:
				TcpRequestMgr.getInstance().add((byte) 1, true, oid, packType, p);
				break;
			default:
				TcpRequestMgr.getInstance().add((byte) 2, true, oid, packType, p);
				break;
		}
	}

	public static void sendResponse(ParamPack p) {
		// Overwrites whatever project code and oid the caller set with the agent's own, before
		// serializing.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;

		// Level 2 and the default both give byte 2, so only level 1 yields byte 1.
		switch (conf.encrypt_level) {
			case 1:
				TcpRequestMgr.getInstance().add((byte) 1, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			case 2:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			default:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
		}
	}

	public static void sendResponseHide(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		
		switch (conf.encrypt_level) {
			case 1:
				TcpRequestMgr.getInstance().add((byte) 1, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			default:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
		}
	}

	public static void sendBoot(ParamPack p) {
		// Boot packs are forced to id 2 and timestamped here, so callers need not set time.
		p.id = 2;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
			case 1:
				TcpRequestMgr.getInstance().add((byte) 1, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			default:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
		}
	}
	
	public static void send(EventPack p) {
		if (p == null)
			return;

		// The pack is complete only after identity, time, node and uuid are filled, and the debug
		// log shows this stamped form.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.onode = conf.ONODE;
		p.setUuid();

		if (Configure.getInstance().debug)
			Logger.info("EVENT", p.toString());

		switch (conf.encrypt_level) {
			case 1:
				TcpRequestMgr.getInstance().add((byte) 1, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			case 2:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
			default:
				TcpRequestMgr.getInstance().add((byte) 2, true, p.oid, p.getPackType(), DataOutputX.toBytes(p));
				break;
		}
	}

	/**
	 * Passes pcode as given and never reads SecurityMaster, unlike the methods above.
	 */
	public static void sendOneway(long pcode, short packType, byte[] bytes, long licenseHash) {
		TcpRequestMgr.getInstance().add((byte) 4, true, pcode, packType, bytes, licenseHash);
	}

}
