/*
 * Replacement for the AndBase library's AbFileUtil, written from the app's callers: the image
 * download folder (under the app's files) and a plain download into it.
 */
package com.ab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.util.Log;

public class AbFileUtil {

	private static final String TAG = "AbFileUtil";

	private static Context sContext = null;

	/** Called by AbActivity.onCreate: the callers of this class pass no Context. */
	public static void setContext(Context context) {
		sContext = context;
	}

	/** The folder files/image of the app, made when missing; null before any AbActivity ran. */
	public static String getDownPathImageDir() {
		if (sContext == null) {
			return null;
		}
		File dir = new File(sContext.getFilesDir(), "image");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Downloads url into dir, in a file named from the url; its path, or null on failure. */
	public static String downFileToSD(String url, String dir) {
		if (url == null || dir == null) {
			return null;
		}
		File file = new File(dir, Integer.toHexString(url.hashCode()));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				Log.d(TAG, "download failed, status " + code + ": " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.d(TAG, "download failed: " + url, e);
			file.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
