/*
 * Eight CPU time shares as floats, written and read in field order (32 bytes) through
 * package-private write and read, which code in this package calls. The class also gives a
 * hand-built JSON form and a reflective text form.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** Node CPU time shares over the last interval, in percent. */
public class Cpu {
	public float user;
	public float nice;
	public float sys;
	public float idle;
	public float iowait;
	public float irq;
	public float softirq;
	public float steal;

	/** Busy percent: all time that is not idle. */
	public float pct() {
		// For example, idle 72.5 gives 27.5.
		return 100f - idle;
	}

	public String toJson() {
		// Keys follow the field names, and each value is Java's float text, such as 12.5.
		return "{\"user\":" + user + ",\"nice\":" + nice + ",\"sys\":" + sys + ",\"idle\":" + idle + ",\"iowait\":" + iowait
				+ ",\"irq\":" + irq + ",\"softirq\":" + softirq + ",\"steal\":" + steal + "}";
	}

	void write(DataOutputX out) {
		out.writeFloat(user).writeFloat(nice).writeFloat(sys).writeFloat(idle).writeFloat(iowait).writeFloat(irq)
				.writeFloat(softirq).writeFloat(steal);
	}

	void read(DataInputX in) {
		user = in.readFloat();
		nice = in.readFloat();
		sys = in.readFloat();
		idle = in.readFloat();
		iowait = in.readFloat();
		irq = in.readFloat();
		softirq = in.readFloat();
		steal = in.readFloat();
	}

	public String toString() {
		return AbstractPack.format(this, ", ");
	}
}
