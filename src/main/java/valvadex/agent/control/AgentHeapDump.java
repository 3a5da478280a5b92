/*
 * Writes, lists and streams HotSpot heap dump files kept in the dump folder under the
 * valvadex.home property, or under the current directory when it is unset. callHeapDump throttles
 * requests and picks a timestamped file name. dumpHeap triggers the dump through the
 * HotSpotDiagnostic MXBean via reflection. listHeapDump reports .hprof names and sizes, and
 * downloadHeapDump feeds a file to a handler in chunks. The dump methods return null on success
 * and an error message otherwise.
 */
package valvadex.agent.control;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.SystemUtil;

public class AgentHeapDump {
	private static String fileExt = ".hprof";
	/**
	 * Time of the last accepted dump request, shared by all callers for the 10-second throttle.
	 */
	private static long lastCallTime = 0L;

	public static String callHeapDump(ParamPack p) {

		File hprofDir = new File(System.getProperty("valvadex.home", "."), "dump");
		if (hprofDir.exists() == false) {
			hprofDir.mkdirs();
		}
		long curTime = System.currentTimeMillis();
		// A request within 10000 ms of the last accepted one is refused without updating the time:
		// after a call at t=0 s, a call at t=5 s is rejected while one at t=10 s goes through.
		if (curTime - lastCallTime < 10000) {
			return "please wait 10 sec. from last request...";
		} else {
			lastCallTime = curTime;
		}
		String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

		// The name combines the agent's ONAME with a timestamp to the second.
		String fileName = "heapdump-" + SecurityMaster.getInstance().ONAME + "-" + date + fileExt;
		if (SystemUtil.IS_JAVA_1_5) {
			return "dumpHeap only works on a Sun Java 1.6+ VM";
		}
		return dumpHeap(new File(hprofDir, fileName));
	}

	public static String dumpHeap(File fileName) {
		// try to find the MBean class
		Class clazz;
		try {
			// The class is loaded by name so this code still runs on VMs that lack the
			// com.sun.management API.
			clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
		} catch (ClassNotFoundException ex) {
			return "dumpHeap only works on a Java 1.6+ VM";
		}

		// try to obtain the MBean proxy
		Object hotspotMBean = null;
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic",
					clazz);
		} catch (Throwable t) {
			return "dumpHeap was unable to obtain the HotSpotDiagnosticMXBean: " + t.getMessage();
		}

		try {
			Method method = hotspotMBean.getClass().getMethod("dumpHeap", String.class, boolean.class);
			// The true flag asks the VM to dump only live objects.
			method.invoke(hotspotMBean, fileName.getAbsolutePath(), true);
			return null;
		} catch (InvocationTargetException ex) {
			final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			return "dumpHeap threw a InvocationTargetException: " + cause;
		} catch (Throwable t) {
			return "dumpHeap threw a Throwable: " + t;
		}
	}

	public static MapValue listHeapDump() {
		MapValue ent = new MapValue();
		// Both lists are created up front, so callers get empty lists rather than missing keys
		// when the folder is absent or empty. Entries at the same index describe the same file.
		ListValue nameLv = ent.newList("name");
		ListValue sizeLv = ent.newList("size");

		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		if (root.exists() == false)
			return ent;

		File[] fileList = root.listFiles();
		if (fileList == null || fileList.length <= 0)
			return ent;

		for (int i = 0; i < fileList.length; i++) {
			File f = fileList[i];
			if (f.isFile() == false)
				continue;
			if (f.getName().endsWith(fileExt)) {
				nameLv.add(f.getName());
				sizeLv.add(f.length());
			}
		}
		return ent;
	}

	public static void downloadHeapDump(String name, H2<Boolean, byte[]> handler) {
		// Chunks are 0x200000 bytes (2 MiB), so a 5 MiB file reaches the handler as two full
		// buffers and one 1 MiB piece.
		int bufferSize = 0x200000;

		File root = new File(System.getProperty("valvadex.home", "."), "dump");
		File downloadFile = new File(root, name);
		RandomAccessFile raf = null;
		try {
			// A name such as ../x that resolves outside the dump folder raises
			// FileNotFoundException. It is logged like any other error and ends the transfer
			// without the final handler call.
			if (isInDir(root, downloadFile) == false) {
				throw new FileNotFoundException(name);
			}
			raf = new RandomAccessFile(downloadFile, "r");

			byte[] buffer = new byte[bufferSize];
			long fileLength = downloadFile.length();
			long read = 0;
			int unitsize = 0;
			while (read < fileLength) {

				unitsize = (int) ((fileLength - read >= bufferSize) ? bufferSize : fileLength - read);
				raf.read(buffer, 0, unitsize);
				// A full buffer is passed as is; a shorter last chunk is passed as only its first
				// unitsize bytes, taken through DataInputX.get.
				handler.process(true, buffer.length == unitsize ? buffer : DataInputX.get(buffer, 0, unitsize));
				read += unitsize;
			}
			raf.close();
			// A false call with null data tells the handler the stream has ended.
			handler.process(false, null);
		} catch (Throwable e) {
			Logger.println(AgentHeapDump.class, e);
		} finally {
			FileUtil.close(raf);
		}

	}

	/**
	 * Compares canonical paths with a trailing separator appended, so a sibling folder such as
	 * dump2 does not count as inside dump.
	 */
	private static boolean isInDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if (base.endsWith(File.separator) == false) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

}
