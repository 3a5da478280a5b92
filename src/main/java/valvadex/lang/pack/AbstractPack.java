package valvadex.lang.pack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A pack with the sender's identity: project code, object id, node id and time. */
public abstract class AbstractPack extends Pack {
	public long pcode;
	public int oid;
	public int onode;
	public long time;

	public void write(DataOutputX out) {
		// Subclasses write after super.write, and read must consume the fields in the same order;
		// these identity fields take 24 bytes.
		out.writeLong(pcode);
		out.writeInt(oid);
		out.writeInt(onode);
		out.writeLong(time);
	}

	public void read(DataInputX in) {
		pcode = in.readLong();
		oid = in.readInt();
		onode = in.readInt();
		time = in.readLong();
	}

	public String toString() {
		return getClass().getSimpleName() + format(this, ", ");
	}

	/** One field a line. */
	public String toFormatString() {
		return getClass().getSimpleName() + format(this, "\n  ");
	}

	/** The public instance fields of o as "{name=value<sep>...}", arrays spelled out. */
	public static String format(Object o, String sep) {
		StringBuilder sb = new StringBuilder("{");
		// getFields includes inherited public fields, and its order is not specified, so the text
		// order may vary.
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			// The separator goes before every field except the first.
			if (sb.length() > 1)
				sb.append(sep);
			Object v;
			try {
				v = f.get(o);
			} catch (IllegalAccessException e) {
				v = e.toString();
			}
			// Byte arrays show only their length. Other primitive arrays print as the default
			// array text.
			if (v instanceof byte[])
				v = "byte[" + ((byte[]) v).length + "]";
			else if (v instanceof Object[])
				v = Arrays.toString((Object[]) v);
			sb.append(f.getName()).append('=').append(v);
		}
		return sb.append('}').toString();
	}
}
