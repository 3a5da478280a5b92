/*
 * Holds one network interface's counters and per-second rates and moves them to and from a stream.
 * write and read must keep the same layout: two ints, the hardware address as text, four longs,
 * then four floats.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** One network interface; desc is a hash of its name, rates are per second. */
public class Network {
	public int count;
	public int desc;
	public String hwAddr;
	public long droppedIn;
	public long droppedOut;
	public long errorIn;
	public long errorOut;
	public float packetIn;
	public float packetOut;
	public float trafficIn;
	public float trafficOut;

	void write(DataOutputX out) {
		out.writeInt(count).writeInt(desc).writeText(hwAddr);
		out.writeLong(droppedIn).writeLong(droppedOut).writeLong(errorIn).writeLong(errorOut);
		out.writeFloat(packetIn).writeFloat(packetOut).writeFloat(trafficIn).writeFloat(trafficOut);
	}

	/**
	 * Fields are read in exactly the order write puts them out; changing a type or the order on
	 * one side shifts every field after it.
	 */
	void read(DataInputX in) {
		count = in.readInt();
		desc = in.readInt();
		hwAddr = in.readText();
		droppedIn = in.readLong();
		droppedOut = in.readLong();
		errorIn = in.readLong();
		errorOut = in.readLong();
		packetIn = in.readFloat();
		packetOut = in.readFloat();
		trafficIn = in.readFloat();
		trafficOut = in.readFloat();
	}

	public String toString() {
		return AbstractPack.format(this, ", ");
	}
}
