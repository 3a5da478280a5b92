package valvadex.lang.pack;

import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.sm.SMBasePack;
import valvadex.lang.pack.sm.SMDiskPack;
import valvadex.lang.pack.sm.SMNetworkPack;

/**
 * A unit sent to or from the server. DataOutputX.writePack writes getPackType() and then write();
 * every field has a fixed or length-prefixed encoding, so encodings can be read back to back.
 */
public abstract class Pack {
	/**
	 * These codes are written on the wire. Changing one makes encodings from the other side
	 * unreadable.
	 */
	public static final short COUNTER_1 = 10;
	public static final short KUBE_NODE = 11;
	public static final short KUBE_MASTER_STAT = 12;
	public static final short TEXT = 20;
	public static final short EVENT = 21;
	public static final short TAG_COUNT = 30;
	public static final short LOGSINK = 31;
	public static final short ZIP = 32;
	public static final short SM_BASE = 40;
	public static final short SM_DISK = 41;
	public static final short SM_NETWORK = 42;
	public static final short PARAM = 256;

	public abstract short getPackType();

	public abstract void write(DataOutputX out);

	public abstract void read(DataInputX in);

	/** An empty pack of the given type code, for DataInputX.readPack. */
	public static Pack create(short type) {
		// Every code above needs a case here, or readPack throws DataIOException for it.
		switch (type) {
		case COUNTER_1:
			return new CounterPack1();
		case KUBE_NODE:
			return new KubeNodePack();
		case KUBE_MASTER_STAT:
			return new KubeMasterStatPack();
		case TEXT:
			return new TextPack();
		case EVENT:
			return new EventPack();
		case TAG_COUNT:
			return new TagCountPack();
		case LOGSINK:
			return new LogSinkPack();
		case ZIP:
			return new ZipPack();
		case SM_BASE:
			return new SMBasePack();
		case SM_DISK:
			return new SMDiskPack();
		case SM_NETWORK:
			return new SMNetworkPack();
		case PARAM:
			return new ParamPack();
		default:
			throw new DataIOException("unknown pack type " + type);
		}
	}
}
