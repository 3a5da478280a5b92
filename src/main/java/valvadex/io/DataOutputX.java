/*
 * Every write returns this so calls can chain, and the static toBytes helpers build a fresh memory
 * writer, write one item and return its bytes. Values and packs write their type code and then
 * call the object's own write, which writes its fields back through this same writer.
 */
package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Big-endian writer over a memory buffer or a stream. Blocks and texts carry a 4-byte length
 * (-1 for a null text); values and packs start with their type code. Failures surface as
 * DataIOException.
 */
public class DataOutputX implements Closeable {
	/**
	 * Null when writing to a caller's stream; only the no-argument constructor fills it.
	 */
	private final ByteArrayOutputStream buffer;
	private final DataOutputStream out;

	public DataOutputX() {
		this.buffer = new ByteArrayOutputStream();
		this.out = new DataOutputStream(buffer);
	}

	public DataOutputX(OutputStream os) {
		this.buffer = null;
		this.out = new DataOutputStream(os);
	}

	public static byte[] toBytes(Pack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	public static byte[] toBytes(Value v) {
		return new DataOutputX().writeValue(v).toByteArray();
	}

	public static byte[] toBytes(long v) {
		return new DataOutputX().writeLong(v).toByteArray();
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new DataIOException("write failed", e);
		}
		return this;
	}

	/**
	 * Only the low 8 bits of v are written, as DataOutputStream.writeByte does.
	 */
	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new DataIOException("write failed", e);
		}
		return this;
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new DataIOException("write failed", e);
		}
		return this;
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new DataIOException("write failed", e);
		}
		return this;
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new DataIOException("write failed", e);
		}
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeIntBytes(byte[] b) {
		writeInt(b.length);
		return write(b);
	}

	public DataOutputX writeBlob(byte[] b) {
		return writeIntBytes(b);
	}

	public DataOutputX writeText(String s) {
		if (s == null)
			return writeInt(-1);
		// The length prefix counts UTF-8 bytes, not chars: "é" is written as length 2 followed by
		// two bytes.
		return writeIntBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A null value is written as type 0. */
	public DataOutputX writeValue(Value v) {
		if (v == null)
			return writeByte(0);
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public DataOutputX writePack(Pack p) {
		// The 2-byte type code comes first so that DataInputX.readPack can pick the class before
		// any field is read.
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public DataOutputX flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException("flush failed", e);
		}
		return this;
	}

	/** The bytes written so far (memory buffer only). */
	public byte[] toByteArray() {
		flush();
		return buffer.toByteArray();
	}

	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new DataIOException("close failed", e);
		}
	}
}
