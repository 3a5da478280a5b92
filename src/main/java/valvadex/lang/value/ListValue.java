/*
 * Holds an ordered list of values and serialises it as a count followed by each element as a typed
 * value. The add overloads wrap plain strings and longs and return the list, so calls can be
 * chained.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue extends Value {
	private final List<Value> list = new ArrayList<Value>();

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	public ListValue add(long v) {
		return add(new LongValue(v));
	}

	public ListValue add(String[] v) {
		for (String s : v)
			add(s);
		return this;
	}

	public byte getValueType() {
		return LIST;
	}

	public void write(DataOutputX out) {
		out.writeInt(list.size());
		// writeValue puts each element's type code before its data, so mixed element types read
		// back correctly.
		for (Value v : list)
			out.writeValue(v);
	}

	public void read(DataInputX in) {
		// Cleared first, so reading into a used list replaces its contents instead of appending to
		// them.
		list.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			list.add(in.readValue());
	}

	public String toString() {
		return list.toString();
	}
}
