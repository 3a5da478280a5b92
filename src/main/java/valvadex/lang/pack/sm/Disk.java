/*
 * Describes one mounted device with space, I/O rate and inode figures. Its package-private write
 * and read must list all 19 fields in the same order and widths: four int ids, then the space
 * figures, blksize, six I/O floats and the three inode figures.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** One mounted block device; deviceId, mountPoint and fileSystem are hashes of their texts. */
public class Disk {
	public int count;
	public int deviceId;
	public int mountPoint;
	public int fileSystem;
	public long freeSpace;
	public long totalSpace;
	public float freePercent;
	public long usedSpace;
	public float usedPercent;
	public int blksize;
	public float readIops;
	public float writeIops;
	public float queueLength;
	public float readBps;
	public float writeBps;
	public float ioPercent;
	public long inodeTotal;
	public long inodeUsed;
	public float inodeUsedPercent;

	void write(DataOutputX out) {
		// Writes 96 bytes in all: five ints, five longs and nine floats.
		out.writeInt(count).writeInt(deviceId).writeInt(mountPoint).writeInt(fileSystem);
		out.writeLong(freeSpace).writeLong(totalSpace).writeFloat(freePercent).writeLong(usedSpace).writeFloat(usedPercent);
		out.writeInt(blksize);
		out.writeFloat(readIops).writeFloat(writeIops).writeFloat(queueLength).writeFloat(readBps).writeFloat(writeBps)
				.writeFloat(ioPercent);
		out.writeLong(inodeTotal).writeLong(inodeUsed).writeFloat(inodeUsedPercent);
	}

	/**
	 * Must mirror write field by field, because one width mismatch shifts every field read after
	 * it.
	 */
	void read(DataInputX in) {
		count = in.readInt();
		deviceId = in.readInt();
		mountPoint = in.readInt();
		fileSystem = in.readInt();
		freeSpace = in.readLong();
		totalSpace = in.readLong();
		freePercent = in.readFloat();
		usedSpace = in.readLong();
		usedPercent = in.readFloat();
		blksize = in.readInt();
		readIops = in.readFloat();
		writeIops = in.readFloat();
		queueLength = in.readFloat();
		readBps = in.readFloat();
		writeBps = in.readFloat();
		ioPercent = in.readFloat();
		inodeTotal = in.readLong();
		inodeUsed = in.readLong();
		inodeUsedPercent = in.readFloat();
	}

	public String toString() {
		return AbstractPack.format(this, ", ");
	}
}
