/*
 * Appends container_id, host_ip, listen_port, starttime, sys_mem and sys_cores (four ints and two
 * longs, 32 bytes) after the identity fields. read must mirror write's order exactly, so a new
 * field goes in at the same place in both.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** The node agent's own description, sent every counter cycle. */
public class KubeNodePack extends AbstractPack {
	public int container_id;
	public int host_ip;
	public int listen_port;
	public long starttime;
	public long sys_mem;
	public int sys_cores;

	public short getPackType() {
		return KUBE_NODE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(container_id);
		out.writeInt(host_ip);
		out.writeInt(listen_port);
		out.writeLong(starttime);
		out.writeLong(sys_mem);
		out.writeInt(sys_cores);
	}

	public void read(DataInputX in) {
		super.read(in);
		container_id = in.readInt();
		host_ip = in.readInt();
		listen_port = in.readInt();
		starttime = in.readLong();
		sys_mem = in.readLong();
		sys_cores = in.readInt();
	}
}
