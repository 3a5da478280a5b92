/*
 * An alert pack that encodes level and status as single bytes and title, message and uuid as
 * nullable texts after the identity fields, then reads them back in that order.
 */
package valvadex.lang.pack;

import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** An alert raised by the agent. */
public class EventPack extends AbstractPack {
	public byte level;
	public byte status;
	public String title;
	public String message;
	public String uuid;

	public short getPackType() {
		return EVENT;
	}

	/** Gives the event a fresh unique id. */
	public void setUuid() {
		// A random version-4 UUID, so each call gives a different id.
		uuid = UUID.randomUUID().toString();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(level);
		out.writeByte(status);
		out.writeText(title);
		out.writeText(message);
		out.writeText(uuid);
	}

	public void read(DataInputX in) {
		super.read(in);
		level = in.readByte();
		status = in.readByte();
		title = in.readText();
		message = in.readText();
		uuid = in.readText();
	}
}
