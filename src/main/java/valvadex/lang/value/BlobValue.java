/*
 * Wraps a byte array as a typed value that is written and read as one blob.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BlobValue extends Value {
	public byte[] value;

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return BLOB;
	}

	public void write(DataOutputX out) {
		out.writeBlob(value);
	}

	public void read(DataInputX in) {
		value = in.readBlob();
	}

	public String toString() {
		// Shows only the length: three bytes print as blob[3].
		return "blob[" + value.length + "]";
	}
}
