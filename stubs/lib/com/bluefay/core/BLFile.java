/*
 * Replacement of the bluefay library's com.bluefay.core.BLFile: only the members this app calls.
 * Small file and stream helpers; none of them throws a checked exception except getData, whose
 * one caller catches IOException.
 */
package com.bluefay.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BLFile {

	/** Reads the whole stream and closes it. */
	public static byte[] getData(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Copies in to out, then flushes and closes both (callers never close them). */
	public static boolean copy(InputStream in, OutputStream out) {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			BLLog.d("BLFile.copy failed: " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** The whole file as text in the given charset (the platform default when null); null on failure. */
	public static String getString(File file, String charset) {
		try {
			byte[] data = getData(new FileInputStream(file));
			return charset == null ? new String(data) : new String(data, charset);
		} catch (IOException e) {
			BLLog.d("BLFile.getString failed: " + e);
			return null;
		}
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/** The last segment of a path. */
	public static String getFileName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
