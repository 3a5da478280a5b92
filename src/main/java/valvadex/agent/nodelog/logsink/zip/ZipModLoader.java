/*
 * Chooses the compression codec used for zipped log batches and holds it in the static zipImpl.
 * When zipping is on and a jar path is configured, it loads the class named by that jar's
 * Main-Class manifest entry through a new class loader. An empty path restores DefaultZipMod. The
 * path that loaded successfully is kept in libpath, so repeated calls with the same path do
 * nothing.
 */
package valvadex.agent.nodelog.logsink.zip;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.nodelog.logsink.DefaultZipMod;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class ZipModLoader {

	public static ZipMod zipImpl = new DefaultZipMod();
	public static String libpath = null;

	public static void load() {

		if (ConfLogSink.logsink_zip_enabled == false)
			return;

		String thispath = ConfLogSink.logsink_zip_libpath;

		if (StringUtil.isEmpty(thispath)) {
			// It resets only when a custom jar was in use or no codec is set, so an existing
			// default instance is kept.
			if (zipImpl == null || libpath != null) {
				libpath = null;
				zipImpl = new DefaultZipMod();
			}
			return;
		}

		if (thispath.equals(libpath))
			return;

		URLClassLoader loader = null;
		try {
			File file = new File(thispath);
			if (!file.exists()) {
				Logger.println("LogSink", "ZipModule load fail: " + file + " is not exist");
				return;
			}

			String main = getMain(file);
			if (StringUtil.isEmpty(main)) {
				Logger.println("LogSink", "ZipModule load fail: no mainClass is defined");
				return;
			}
			URL[] urls = { file.toURI().toURL() };
			loader = new URLClassLoader(urls, ZipModLoader.class.getClassLoader());

			zipImpl = (ZipMod) Class.forName(main, true, loader).newInstance();
			libpath = thispath;
			Logger.println("LogSink", "ZipModule load success: " + thispath + " " + main);
		} catch (Throwable t) {
			// On any failure the previously loaded codec stays in use, and the new jar is closed.
			FileUtil.close(loader);
			Logger.println("LogSink", "ZipModule load fail: " + t);
		}

		if (zipImpl == null)
			zipImpl = new DefaultZipMod();
	}

	/**
	 * Returns null when the jar cannot be opened, has no manifest, or lacks a Main-Class entry.
	 */
	private static String getMain(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Attributes attr = jarFile.getManifest().getMainAttributes();
			return attr.getValue("Main-Class");
		} catch (Throwable e) {
		} finally {
			FileUtil.close(jarFile);
		}
		return null;
	}
}
