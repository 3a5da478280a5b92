/*
 * Default compression codec with id 1, which passes the data to CompressUtil.doZip.
 */
package valvadex.agent.nodelog.logsink;

import valvadex.agent.nodelog.logsink.zip.ZipMod;
import valvadex.util.CompressUtil;

public class DefaultZipMod implements ZipMod {
	public byte id() {
		return 0x01;
	}

	public byte[] compress(byte[] data) {
		return CompressUtil.doZip(data);
	}
}
