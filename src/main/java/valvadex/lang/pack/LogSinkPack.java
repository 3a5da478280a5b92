/*
 * Encodes category and content as nullable texts and tags as a type-coded MapValue, with the long
 * line between tags and content, all after the identity fields.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/** One log line: its category, tags, offset in the source and the text. */
public class LogSinkPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public long line;
	public String content;

	public short getPackType() {
		return LOGSINK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeValue(tags);
		out.writeLong(line);
		out.writeText(content);
	}

	public void read(DataInputX in) {
		super.read(in);
		category = in.readText();
		// A tags map written as null reads back as null, replacing the empty default map.
		tags = (MapValue) in.readValue();
		line = in.readLong();
		content = in.readText();
	}
}
