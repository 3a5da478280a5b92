/*
 * Wraps a float as a typed value that is written and read as a single float.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue extends Value {
	public float value;

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return FLOAT;
	}

	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	public void read(DataInputX in) {
		value = in.readFloat();
	}

	public String toString() {
		return Float.toString(value);
	}
}
