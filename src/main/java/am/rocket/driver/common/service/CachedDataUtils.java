package am.rocket.driver.common.service;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The session's private cache files. A file that can't be read is kept under its "bad data" name
 * for a look later, and the content removes it once a new cache is written.
 */
public final class CachedDataUtils {

	private static final String CACHE_SUFFIX = ".cxcache";

	private CachedDataUtils() {
	}

	public static String getBadDataFileName(String fileName) {
		return fileName + ".bad";
	}

	/**
	 * The start of the names of one session's cache files: server and login, with any character
	 * that can't be in a file name replaced.
	 */
	public static String getFileNameStart(String pointName, String terminalName) {
		return ("cache_" + pointName + "_" + terminalName + "_").replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * The newest cache file of the session (named by getFileNameStart), or null.
	 */
	public static String getCachedDataFileName(Context context, String pointName, String title, String terminalName, boolean logResult) {
		String start = getFileNameStart(pointName, terminalName);
		String result = null;
		long resultTime = -1;
		String[] fileNames = context.fileList();
		for (int i = 0; fileNames != null && i < fileNames.length; i++) {
			String name = fileNames[i];
			if (name.startsWith(start) && name.endsWith(CACHE_SUFFIX)) {
				long time = new File(context.getFilesDir(), name).lastModified();
				if (time > resultTime) {
					result = name;
					resultTime = time;
				}
			}
		}
		if (logResult)
			CxLog.w("CachedDataUtils: cache of {0} ({1}): {2}", terminalName, title, result);
		return result;
	}

	/**
	 * The file's content read by the action, or null when the file is missing or can't be read.
	 */
	public static <T> T readFromFile(Context context, String fileName, BinaryRWHelper.ReadAction<T> action) {
		try (FileInputStream stream = context.openFileInput(fileName)) {
			return BinaryRWHelper.read(stream, action);
		} catch (FileNotFoundException e) {
			CxLog.d(20, "CachedDataUtils: file {0} does not exist", fileName);
			return null;
		} catch (Exception e) {
			CxLog.w(e, "CachedDataUtils: unable to read {0}", fileName);
			File file = new File(context.getFilesDir(), fileName);
			if (!file.renameTo(new File(context.getFilesDir(), getBadDataFileName(fileName))))
				context.deleteFile(fileName);
			return null;
		}
	}

	public static void writeToFile(Context context, String fileName, BinaryRWHelper.WriteAction action) {
		try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			BinaryRWHelper.write(stream, action);
		} catch (Exception e) {
			CxLog.w(e, "CachedDataUtils: unable to write {0}", fileName);
		}
	}
}
