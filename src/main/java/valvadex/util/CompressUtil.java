/*
 * Compresses a byte array into gzip format in memory.
 */
package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
	/** Gzip-compresses the bytes. */
	public static byte[] doZip(byte[] data) {
		try {
			// The capacity is only a starting guess; the stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(data);
			// Closing writes the gzip trailer; without it the output would be cut short.
			gz.close();
			return out.toByteArray();
		} catch (IOException e) {
			// An IOException from the gzip stream is rethrown unchecked, so callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}
}
