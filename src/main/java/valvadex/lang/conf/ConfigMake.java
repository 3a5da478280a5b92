package valvadex.lang.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import valvadex.lang.value.MapValue;

/** Reads and edits a Java properties file. */
public class ConfigMake {
	/** The file's entries as texts, keys sorted. */
	public static MapValue load(File file) throws IOException {
		MapValue m = new MapValue();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		// The TreeSet gives sorted key order regardless of the order in the file.
		for (String k : new TreeSet<String>(p.stringPropertyNames()))
			m.put(k, p.getProperty(k));
		return m;
	}

	/**
	 * Sets keys.get(i) to values.get(i) and drops the keys in removes. A set key replaces its line
	 * in place (further lines of the same key are dropped) or is appended; all other lines (comments,
	 * blanks, other keys) stay as they were.
	 */
	public static void reset(File file, List<String> keys, List<String> values, List<String> removes) throws IOException {
		// A missing file counts as empty and is created by the write below.
		List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		List<String> out = new ArrayList<String>();
		List<String> done = new ArrayList<String>();
		for (String line : lines) {
			String key = keyOf(line);
			// Comments, blanks and keys not being set or removed pass through unchanged.
			if (key == null || (keys.contains(key) == false && removes.contains(key) == false)) {
				out.add(line);
			} else if (keys.contains(key) && done.contains(key) == false) {
				// indexOf finds the first position, so a key listed twice in keys gets its first
				// value.
				out.add(line(key, values.get(keys.indexOf(key))));
				done.add(key);
			}
		}
		// Keys that had no line in the file are appended in the order of keys.
		for (int i = 0; i < keys.size(); i++) {
			if (done.contains(keys.get(i)) == false)
				out.add(line(keys.get(i), values.get(i)));
		}
		Files.write(file.toPath(), out, StandardCharsets.UTF_8);
	}

	/** The key of a "key=value" / "key:value" / "key value" line, or null for a comment or blank line. */
	private static String keyOf(String line) {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("#") || s.startsWith("!"))
			return null;
		int i = 0;
		// The key ends at the first '=', ':', space or tab.
		while (i < s.length() && "=: \t".indexOf(s.charAt(i)) < 0)
			i++;
		return s.substring(0, i);
	}

	private static String line(String key, String value) {
		// Only backslashes are escaped, e.g. C:\x is written as C:\\x so that Properties reads it
		// back as C:\x.
		return key + "=" + value.replace("\\", "\\\\");
	}
}
