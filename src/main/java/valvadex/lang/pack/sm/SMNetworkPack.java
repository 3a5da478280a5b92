/*
 * Carries a node's network interfaces as a pack: the OS code, a count, then each Network's fields
 * in order. read rebuilds them into a new array sized by that count.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** The node's network interfaces. */
public class SMNetworkPack extends AbstractPack {
	public byte os;
	/**
	 * Starts empty, so a fresh pack writes a count of 0.
	 */
	public Network[] networks = new Network[0];

	public short getPackType() {
		return SM_NETWORK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(os);
		out.writeInt(networks.length);
		for (Network n : networks)
			n.write(out);
	}

	public void read(DataInputX in) {
		super.read(in);
		os = in.readByte();
		networks = new Network[in.readInt()];
		for (int i = 0; i < networks.length; i++) {
			networks[i] = new Network();
			networks[i].read(in);
		}
	}
}
