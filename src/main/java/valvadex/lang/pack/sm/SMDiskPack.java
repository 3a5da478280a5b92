/*
 * Carries a node's disks as a pack: the OS code, then a count, then each Disk's fields in order.
 * read rebuilds them into a new array.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** The node's disks. */
public class SMDiskPack extends AbstractPack {
	public byte os;
	/**
	 * Starts as an empty array, so a fresh pack writes a count of 0.
	 */
	public Disk[] disks = new Disk[0];

	public short getPackType() {
		return SM_DISK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(os);
		out.writeInt(disks.length);
		for (Disk d : disks)
			d.write(out);
	}

	public void read(DataInputX in) {
		super.read(in);
		os = in.readByte();
		// The count sizes the array before any Disk is read.
		disks = new Disk[in.readInt()];
		for (int i = 0; i < disks.length; i++) {
			disks[i] = new Disk();
			disks[i].read(in);
		}
	}
}
