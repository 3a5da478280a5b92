/*
 * Builds the map value on a StringKeyLinkedMap with no size cap. The typed put overloads wrap
 * plain values, the getters unwrap them, and write and read use a count followed by key text and
 * typed value pairs.
 */
package valvadex.lang.value;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;

/**
 * An insertion-ordered map of named values. Integral numbers are stored as LongValue; the numeric
 * getters convert between LongValue and FloatValue and give 0 for a missing or non-numeric entry.
 */
public class MapValue extends Value {
	private final StringKeyLinkedMap<Value> table = new StringKeyLinkedMap<Value>();

	public MapValue put(String key, Value value) {
		// Replacing an existing key keeps that key's original position in the order.
		table.put(key, value);
		return this;
	}

	public MapValue put(String key, String value) {
		return put(key, new TextValue(value));
	}

	public MapValue put(String key, long value) {
		return put(key, new LongValue(value));
	}

	public MapValue put(String key, float value) {
		return put(key, new FloatValue(value));
	}

	public MapValue put(String key, boolean value) {
		return put(key, new BooleanValue(value));
	}

	/** Entries of m overwrite entries of the same key here. */
	public MapValue putAll(MapValue m) {
		// Walks a snapshot of m's entries, so passing this map itself does not fail while it is
		// being written to.
		Enumeration<StringKeyLinkedEntry<Value>> en = m.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			put(e.getKey(), e.getValue());
		}
		return this;
	}

	/** Creates an empty list, stores it under key and returns it. */
	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}

	public Value get(String key) {
		return table.get(key);
	}

	public String getText(String key) {
		Value v = table.get(key);
		// Uses the value's own text form: a LongValue 5 gives "5", while a TextValue holding null
		// gives null.
		return v == null ? null : v.toString();
	}

	public MapValue getMap(String key) {
		Value v = table.get(key);
		return v instanceof MapValue ? (MapValue) v : null;
	}

	public long getLong(String key) {
		Value v = table.get(key);
		if (v instanceof LongValue)
			return ((LongValue) v).value;
		if (v instanceof FloatValue)
			return (long) ((FloatValue) v).value;
		return 0;
	}

	public int getInt(String key) {
		// Narrows the long, so a value beyond the int range wraps: 4294967297 gives 1.
		return (int) getLong(key);
	}

	public float getFloat(String key) {
		Value v = table.get(key);
		if (v instanceof FloatValue)
			return ((FloatValue) v).value;
		// A LongValue 7 gives 7.0; a missing or non-numeric entry gives 0 through getLong.
		return getLong(key);
	}

	public boolean getBoolean(String key) {
		Value v = table.get(key);
		// Only a stored BooleanValue can give true; a text "true" gives false.
		return v instanceof BooleanValue && ((BooleanValue) v).value;
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public Value remove(String key) {
		return table.remove(key);
	}

	public int size() {
		return table.size();
	}

	public void clear() {
		table.clear();
	}

	public StringEnumer keys() {
		return table.keys();
	}

	public String[] keyArray() {
		return table.keyArray();
	}

	public Enumeration<StringKeyLinkedEntry<Value>> entries() {
		return table.entries();
	}

	public byte getValueType() {
		return MAP;
	}

	public void write(DataOutputX out) {
		// Takes a key snapshot, so the count written always matches the pairs that follow.
		String[] keys = table.keyArray();
		out.writeInt(keys.length);
		for (String k : keys) {
			out.writeText(k);
			out.writeValue(table.get(k));
		}
	}

	public void read(DataInputX in) {
		// Cleared first, so the read replaces the map's contents instead of merging into them.
		table.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String k = in.readText();
			// If a key appears twice in the stream, the later value wins and the entry keeps the
			// first key's position.
			table.put(k, in.readValue());
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		Enumeration<StringKeyLinkedEntry<Value>> en = table.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			// A length above 1 means at least one entry follows the opening brace, so a separator
			// is needed.
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
