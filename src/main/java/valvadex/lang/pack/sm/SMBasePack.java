/*
 * Carries a node's OS code, address, CPU and memory as a pack. After the base pack fields, each
 * optional part is written as a presence flag and then its own fields, and read follows that same
 * order. The extra map goes last as a typed value.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.value.MapValue;

/** Node CPU and memory. cpu, memory and extra may be null. */
public class SMBasePack extends AbstractPack {
	public byte os;
	public int ip;
	public Cpu cpu;
	public Memory memory;
	public MapValue extra;

	public short getPackType() {
		return SM_BASE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(os);
		out.writeInt(ip);
		out.writeBoolean(cpu != null);
		if (cpu != null)
			cpu.write(out);
		out.writeBoolean(memory != null);
		if (memory != null)
			memory.write(out);
		out.writeValue(extra);
	}

	public void read(DataInputX in) {
		super.read(in);
		os = in.readByte();
		ip = in.readInt();
		// Reset first, so a reused pack does not keep a CPU from an earlier read when the flag is
		// false.
		cpu = null;
		if (in.readBoolean()) {
			cpu = new Cpu();
			cpu.read(in);
		}
		memory = null;
		if (in.readBoolean()) {
			memory = new Memory();
			memory.read(in);
		}
		// A value of any type other than a map in this slot makes the cast throw.
		extra = (MapValue) in.readValue();
	}
}
