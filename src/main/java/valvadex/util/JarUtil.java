package valvadex.util;

import java.io.File;

public class JarUtil {
	/** The directory holding the jar (or class directory) the class was loaded from, or null. */
	public static String getJarLocation(Class<?> c) {
		try {
			File f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar file gives its parent directory; a class directory is returned as it is.
			return f.isFile() ? f.getParentFile().getAbsolutePath() : f.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
