package de.melsanix.android.mytracks.util;

import android.os.Environment;

import java.io.File;

/**
 * Paths on external storage, under one folder of the app.
 */
public class FileUtils {

	private static final String SDCARD_TOP_DIR = "Lemonade";

	private FileUtils() {}

	/**
	 * The absolute path of the given components under the app's folder on external storage, e.g.
	 * getPath("tcx") is "/sdcard/Lemonade/tcx".
	 */
	public static String getPath(String... components) {
		StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		path.append(File.separator).append(SDCARD_TOP_DIR);
		for (String component : components) {
			path.append(File.separator).append(component);
		}
		return path.toString();
	}

	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the directory and its parents when missing; false if it still does not exist.
	 */
	public static boolean ensureDirectoryExists(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}
}
