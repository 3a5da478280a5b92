/*
 * Wraps file reading and closing of resources.
 */
package valvadex.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}

	public static byte[] readAll(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
