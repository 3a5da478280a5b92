/*
 * Primitive reads delegate to DataInputStream, and blocks and texts read a 4-byte length first.
 * readValue and readPack read a type code, get an empty object from Value.create or Pack.create,
 * and let it read its own fields, so each object must read its fields in exactly the order it
 * wrote them. An IOException, including running out of data, surfaces as the unchecked
 * DataIOException.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/** Big-endian reader for what DataOutputX writes. Failures surface as DataIOException. */
public class DataInputX implements Closeable {
	private final DataInputStream in;

	public DataInputX(byte[] buf) {
		this.in = new DataInputStream(new ByteArrayInputStream(buf));
	}

	public DataInputX(InputStream is) {
		this.in = new DataInputStream(is);
	}

	public static int toInt(byte[] b, int off) {
		// Decodes 4 big-endian bytes at off without a stream; for example, bytes 00 00 01 02 give
		// 258.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static byte[] get(byte[] buf, int off, int len) {
		byte[] out = new byte[len];
		System.arraycopy(buf, off, out, 0, len);
		return out;
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
	}

	public int readUnsignedShort() {
		// Masks off the sign so that 0xFFFF reads as 65535 instead of -1.
		return readShort() & 0xffff;
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	/** A length-prefixed block; a length above max (or below 0) is refused. */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		// The length is checked before allocating, so a corrupt prefix cannot request a huge
		// array.
		if (len < 0 || len > max)
			throw new DataIOException("block length " + len + " outside 0.." + max);
		byte[] b = new byte[len];
		try {
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
		return b;
	}

	public byte[] readBlob() {
		return readIntBytes(Integer.MAX_VALUE);
	}

	public String readText() {
		int len = readInt();
		// -1 is how writeText encodes null; any other negative length is corrupt.
		if (len == -1)
			return null;
		if (len < 0)
			throw new DataIOException("bad text length " + len);
		byte[] b = new byte[len];
		try {
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException("read failed", e);
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	public Value readValue() {
		byte type = readByte();
		// Type 0 is the null marker that writeValue writes.
		if (type == 0)
			return null;
		Value v = Value.create(type);
		v.read(this);
		return v;
	}

	public Pack readPack() {
		Pack p = Pack.create(readShort());
		p.read(this);
		return p;
	}

	public int available() {
		try {
			return in.available();
		} catch (IOException e) {
			throw new DataIOException("available failed", e);
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new DataIOException("close failed", e);
		}
	}
}
