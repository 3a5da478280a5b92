/*
 * Holds one inbound frame from TcpSession.read: header code, pcode, oid, transfer key and raw
 * payload.
 */
package valvadex.agent.net;

import valvadex.util.ArrayUtil;

public class TcpReturn {
	public long pcode;
	public int oid;

	public byte code;
	public byte[] data;
	public int transfer_key;

	public TcpReturn() {
	}

	public String toString() {
		return "TcpReturn [code=" + code + ", transfer_key=" + transfer_key + ", data=" + ArrayUtil.len(data) + "]";
	}

}
