/*
 * Batches TextRec entries, each a type byte, a hash, a nullable text and an optional SqlParam,
 * after the identity fields. write puts the record count first. A boolean flag before each
 * SqlParam tells read whether a cipher int and two length-prefixed byte blocks follow.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A batch of hashed texts (and SQL parameters) that the server keeps by hash. */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	public short getPackType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(records.size());
		for (TextRec r : records) {
			out.writeByte(r.type);
			out.writeInt(r.hash);
			out.writeText(r.text);
			out.writeBoolean(r.param != null);
			if (r.param != null) {
				out.writeInt(r.param.cipher);
				out.writeIntBytes(r.param.p1);
				out.writeIntBytes(r.param.p2);
			}
		}
	}

	public void read(DataInputX in) {
		super.read(in);
		// A fresh list, so reading into a reused pack does not append to its old records.
		records = new ArrayList<TextRec>();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			byte type = in.readByte();
			int hash = in.readInt();
			TextRec r = new TextRec(type, hash, in.readText());
			if (in.readBoolean())
				r.param = new SqlParam(in.readInt(), in.readBlob(), in.readBlob());
			records.add(r);
		}
	}

	public static class TextRec {
		public byte type;
		public int hash;
		public String text;
		public SqlParam param;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}

		/**
		 * For records that carry only SQL parameters; text stays null and is written as length -1.
		 */
		public TextRec(byte type, int hash, SqlParam param) {
			this.type = type;
			this.hash = hash;
			this.param = param;
		}

		public String toString() {
			return format(this, ", ");
		}
	}

	public static class SqlParam {
		public int cipher;
		public byte[] p1;
		public byte[] p2;

		public SqlParam(int cipher, byte[] p1, byte[] p2) {
			this.cipher = cipher;
			this.p1 = p1;
			this.p2 = p2;
		}

		public String toString() {
			return format(this, ", ");
		}
	}
}
