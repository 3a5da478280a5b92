/*
 * Defines the typed values that travel in packs. Each subclass reports a type code and writes and
 * reads only its own data. create turns a code read from a stream into an empty instance, which
 * read then fills. The codes are part of the wire format.
 */
package valvadex.lang.value;

import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A typed value; DataOutputX.writeValue writes getValueType() and then write(). */
public abstract class Value {
	/**
	 * These codes are written to streams, so changing one breaks reading of data written with the
	 * old code.
	 */
	public static final byte BOOLEAN = 10;
	public static final byte LONG = 20;
	public static final byte FLOAT = 30;
	public static final byte TEXT = 50;
	public static final byte BLOB = 60;
	public static final byte INT_ARRAY = 70;
	public static final byte LIST = 80;
	public static final byte MAP = 90;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract void read(DataInputX in);

	/** An empty value of the given type code, for DataInputX.readValue. */
	public static Value create(byte type) {
		switch (type) {
		case BOOLEAN:
			return new BooleanValue(false);
		case LONG:
			return new LongValue(0);
		case FLOAT:
			return new FloatValue(0);
		case TEXT:
			return new TextValue();
		case BLOB:
			// A null holder is enough here, since read assigns the array.
			return new BlobValue(null);
		case INT_ARRAY:
			return new IntArray(null);
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		default:
			// Any code not listed, such as 40, stops decoding with this exception.
			throw new DataIOException("unknown value type " + type);
		}
	}
}
