/*
 * Wraps an int array as a typed value. It is written as a count followed by each element, and read
 * back the same way.
 */
package valvadex.lang.value;

import java.util.Arrays;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class IntArray extends Value {
	public int[] value;

	public IntArray(int[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return INT_ARRAY;
	}

	public void write(DataOutputX out) {
		out.writeInt(value.length);
		for (int v : value)
			out.writeInt(v);
	}

	public void read(DataInputX in) {
		// The count comes first, so the array is sized before its elements are read.
		value = new int[in.readInt()];
		for (int i = 0; i < value.length; i++)
			value[i] = in.readInt();
	}

	public String toString() {
		return Arrays.toString(value);
	}
}
