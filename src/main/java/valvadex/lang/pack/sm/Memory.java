/*
 * Holds one node's memory figures and sends them over the wire or renders them as JSON or text.
 * write and read handle the five longs in the same fixed order, so any change to one must be made
 * to the other.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** Node memory figures in bytes. */
public class Memory {
	public long total;
	public long free;
	public long available;
	public long buffers;
	public long cached;

	/** Used percent: memory not available to new work. */
	public float pct() {
		// Used is whatever is not available. With total 8000 and available 2000 this gives (8000 -
		// 2000) * 100 / 8000 = 75; a total of zero or less returns 0 instead of dividing by it.
		return total <= 0 ? 0 : (total - available) * 100f / total;
	}

	public String toJson() {
		return "{\"total\":" + total + ",\"free\":" + free + ",\"available\":" + available + ",\"buffers\":" + buffers
				+ ",\"cached\":" + cached + "}";
	}

	void write(DataOutputX out) {
		out.writeLong(total).writeLong(free).writeLong(available).writeLong(buffers).writeLong(cached);
	}

	void read(DataInputX in) {
		total = in.readLong();
		free = in.readLong();
		available = in.readLong();
		buffers = in.readLong();
		cached = in.readLong();
	}

	public String toString() {
		return AbstractPack.format(this, ", ");
	}
}
