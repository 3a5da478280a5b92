package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A batch of back-to-back pack encodings. status 0 means records are plain; otherwise it names the
 * codec that compressed them.
 */
public class ZipPack extends AbstractPack {
	public byte status;
	public int recordCount;
	public byte[] records;

	public short getPackType() {
		return ZIP;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(status);
		// recordCount is sent as given; nothing here checks it against records.
		out.writeInt(recordCount);
		// records must not be null.
		out.writeIntBytes(records);
	}

	public void read(DataInputX in) {
		super.read(in);
		status = in.readByte();
		recordCount = in.readInt();
		records = in.readBlob();
	}
}
