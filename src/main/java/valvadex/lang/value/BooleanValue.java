/*
 * Wraps a boolean as a typed value that is written and read as a single boolean.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return BOOLEAN;
	}

	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	public void read(DataInputX in) {
		value = in.readBoolean();
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
