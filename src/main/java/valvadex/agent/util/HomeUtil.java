/*
 * Every file name passes through jar, which resolves it against valvadex.home (default the working
 * directory) and refuses it unless it ends in .jar and sits directly in that directory. An upload
 * is a run of save calls that write chunks into name.jar.part at given offsets, followed by one
 * done call that checks the whole part and renames it over the jar.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import valvadex.util.FileUtil;

/**
 * The agent's jar files in valvadex.home, as control requests 18-20 list, upload and delete them.
 * An upload goes to name.part and replaces the jar only when its size and CRC32 match.
 */
public class HomeUtil {

	public static String[] getTraceJarFiles() throws IOException {
		List<String> names = new ArrayList<String>();
		File[] files = home().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".jar"))
					names.add(f.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	public static void save(String name, long pos, byte[] data) throws IOException {
		// Mode "rw" creates the part file if it is absent and keeps existing bytes, so chunks may
		// arrive in any order, each written at its own offset.
		RandomAccessFile raf = new RandomAccessFile(part(jar(name)), "rw");
		try {
			raf.seek(pos);
			raf.write(data);
		} finally {
			FileUtil.close(raf);
		}
	}

	public static void done(String name, long size, int crc) throws IOException {
		File jar = jar(name);
		File part = part(jar);
		CRC32 c = new CRC32();
		InputStream in = new FileInputStream(part);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				c.update(buf, 0, n);
		} finally {
			FileUtil.close(in);
		}
		// CRC32.getValue gives the unsigned 32-bit sum in a long, so the int cast compares its low
		// 32 bits with crc as a signed int.
		if (part.length() != size || (int) c.getValue() != crc) {
			part.delete();
			throw new IOException("upload of " + name + " does not match its size or crc");
		}
		// The old jar is deleted first because renameTo onto an existing file can fail on some
		// platforms; if that delete fails, short-circuiting skips the rename and the error is
		// thrown.
		if (jar.exists() && !jar.delete() || !part.renameTo(jar))
			throw new IOException("cannot replace " + jar);
	}

	public static void delete(String name) throws IOException {
		File jar = jar(name);
		if (jar.exists() && !jar.delete())
			throw new IOException("cannot delete " + jar);
	}

	private static File home() throws IOException {
		return new File(System.getProperty("valvadex.home", ".")).getCanonicalFile();
	}

	/**
	 * Only a .jar directly in valvadex.home is accepted.
	 */
	private static File jar(String name) throws IOException {
		// Canonicalizing resolves ".." and links, so a name like "../x.jar" lands outside home and
		// fails the parent check.
		File f = new File(home(), name).getCanonicalFile();
		if (!f.getName().endsWith(".jar") || !home().equals(f.getParentFile()))
			throw new IOException("not a jar file of the agent home: " + name);
		return f;
	}

	private static File part(File jar) {
		return new File(jar.getPath() + ".part");
	}
}
