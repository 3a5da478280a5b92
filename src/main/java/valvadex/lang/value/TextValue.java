package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A text; value may be null. toString() gives the plain text. */
public class TextValue extends Value {
	public String value;

	/**
	 * Used by Value.create so read() can fill in the text afterwards.
	 */
	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public void read(DataInputX in) {
		value = in.readText();
	}

	public String toString() {
		return value;
	}
}
