/*
 * Adds one long, pack_dropped, after the AbstractPack identity fields; read must take it in the
 * same position that write puts it.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** The agent's own send counters. */
public class CounterPack1 extends AbstractPack {
	public long pack_dropped;

	public short getPackType() {
		return COUNTER_1;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(pack_dropped);
	}

	public void read(DataInputX in) {
		super.read(in);
		pack_dropped = in.readLong();
	}
}
