/*
 * Per-project batch of serialized packs, holding the bytes, how many packs they contain, and the
 * time of the first one.
 */
package valvadex.agent.nodelog.logsink;

import java.io.ByteArrayOutputStream;

public class SimpleProjectBuffer {

	public SimpleProjectBuffer(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	public long pcode;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public int packCount = 0;
	public long first_time = 0;
	public int oid;
	public String namespace;

}
