/*
 * A metric row whose tags identify it and whose fields hold the measured values; putTag fills tags
 * and put fills fields. On the wire, both maps follow the category text as type-coded values.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/** A metric row: a category, identifying tags and measured fields. */
public class TagCountPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public short getPackType() {
		return TAG_COUNT;
	}

	public void putTag(String key, Value v) {
		tags.put(key, v);
	}

	public void putTag(String key, String v) {
		tags.put(key, v);
	}

	public void putTag(String key, long v) {
		tags.put(key, v);
	}

	public void put(String key, String v) {
		fields.put(key, v);
	}

	public void put(String key, long v) {
		fields.put(key, v);
	}

	public void put(String key, float v) {
		fields.put(key, v);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeValue(tags);
		out.writeValue(fields);
	}

	public void read(DataInputX in) {
		super.read(in);
		category = in.readText();
		// Each map read back replaces the empty default, and a map written as null comes back as
		// null.
		tags = (MapValue) in.readValue();
		fields = (MapValue) in.readValue();
	}
}
