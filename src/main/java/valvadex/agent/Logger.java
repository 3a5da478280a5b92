/*
 * Formats each message as a timestamp, then either " [id] " or a single space, then the text. All
 * output goes through one synchronized write method, which owns the shared file writer and opens a
 * new daily file when the date changes. getLogFiles and read let callers list the files in the log
 * directory and fetch a byte range from one of them.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.agent.util.ExceptionUtil;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;

/**
 * Writes each line to standard output and to logs/agent-yyyyMMdd.log under valvadex.home. The int
 * argument some callers pass (a repeat interval) is not used.
 */
public class Logger {

	public static class LogData {
		public long before;
		public long next;
		public String text;
	}

	/**
	 * The open daily file and the yyyyMMdd date it was opened for; both are used only inside
	 * synchronized write().
	 */
	private static PrintWriter out;
	private static String outDate;

	public static void println(String msg) {
		write(null, msg);
	}

	public static void println(String id, String msg) {
		write(id, msg);
	}

	public static void println(String id, Throwable t) {
		write(id, ExceptionUtil.getStack(t));
	}

	public static void println(Class<?> c, String msg) {
		write(c.getSimpleName(), msg);
	}

	public static void println(Class<?> c, Throwable t) {
		write(c.getSimpleName(), ExceptionUtil.getStack(t));
	}

	public static void println(String id, int interval, String msg) {
		write(id, msg);
	}

	public static void println(String id, int interval, Throwable t) {
		write(id, ExceptionUtil.getStack(t));
	}

	public static void println(String id, int interval, Object o) {
		write(id, String.valueOf(o));
	}

	public static void println(String id, int interval, String msg, Throwable t) {
		write(id, msg + " " + ExceptionUtil.getStack(t));
	}

	public static void info(String id, String msg) {
		write(id, msg);
	}

	public static void red(String msg) {
		write(null, "\u001b[31m" + msg + "\u001b[0m");
	}

	public static void green(String id, String msg) {
		write(id, AnsiPrint.green(msg));
	}

	/**
	 * Synchronized because out and outDate are shared; a new SimpleDateFormat is made on each
	 * call, since that class keeps state of its own.
	 */
	private static synchronized void write(String id, String msg) {
		Date now = new Date();
		String line = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(now) + (id == null ? " " : " [" + id + "] ")
				+ msg;
		System.out.println(line);
		String date = new SimpleDateFormat("yyyyMMdd").format(now);
		File dir = logDir();
		// Opens a file when none is open or the day has rolled over; without valvadex.home, or
		// when the directory cannot be made, lines go to standard output only.
		if ((out == null || !date.equals(outDate)) && dir != null && (dir.isDirectory() || dir.mkdirs())) {
			FileUtil.close(out);
			// Cleared before opening, so a failed open leaves no closed writer in use and the next
			// call tries again.
			out = null;
			try {
				out = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(new File(dir, "agent-" + date + ".log"), true), StandardCharsets.UTF_8));
				outDate = date;
			} catch (IOException e) {
				System.out.println("cannot write the log file: " + e);
			}
		}
		if (out != null) {
			out.println(line);
			// Flushed on every line so the file is current even if the process dies.
			out.flush();
		}
	}

	private static File logDir() {
		String home = System.getProperty("valvadex.home");
		// Null when valvadex.home is unset, which turns off the file side of logging.
		return home == null ? null : new File(home, "logs");
	}

	/**
	 * Log file names with their sizes.
	 */
	public static MapValue getLogFiles() {
		MapValue m = new MapValue();
		File dir = logDir();
		// listFiles gives null when the directory is missing, which yields an empty map.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile())
					m.put(f.getName(), f.length());
			}
		}
		return m;
	}

	/**
	 * Up to length bytes of a log file ending at endpos (the end of the file when endpos is not
	 * inside it). before is where the chunk starts, next where it ends. Null for a name that is not
	 * a file of the log directory.
	 */
	public static LogData read(String file, long endpos, long length) {
		File dir = logDir();
		if (dir == null || file == null)
			return null;
		RandomAccessFile raf = null;
		try {
			File f = new File(dir, file).getCanonicalFile();
			// The canonical path has to sit directly in the log directory, so names such as "../x"
			// or a path into a subdirectory return null.
			if (!f.isFile() || !f.getParentFile().equals(dir.getCanonicalFile()))
				return null;
			raf = new RandomAccessFile(f, "r");
			long size = raf.length();
			if (endpos <= 0 || endpos > size)
				endpos = size;
			// For a 1000-byte file with endpos 0 and length 300, endpos becomes 1000 and start
			// 700, so before is 700 and next is 1000; a length larger than endpos clamps start to
			// 0, and a negative length gives an empty chunk.
			long start = Math.max(0, endpos - Math.max(0, length));
			byte[] b = new byte[(int) (endpos - start)];
			raf.seek(start);
			raf.readFully(b);
			LogData d = new LogData();
			d.before = start;
			d.next = endpos;
			d.text = new String(b, StandardCharsets.UTF_8);
			return d;
		} catch (IOException e) {
			// An I/O error gives null, the same as a name that is not accepted.
			return null;
		} finally {
			FileUtil.close(raf);
		}
	}
}
