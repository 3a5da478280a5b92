package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Integral numbers of every width are kept as a long. */
public class LongValue extends Value {
	public long value;

	public LongValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return LONG;
	}

	/**
	 * Always eight bytes, whatever width the original number had.
	 */
	public void write(DataOutputX out) {
		out.writeLong(value);
	}

	public void read(DataInputX in) {
		value = in.readLong();
	}

	public String toString() {
		return Long.toString(value);
	}
}
