/*
 * Derives file names from path strings by taking the text after the last slash, optionally
 * stripping the extension, and logs each result to Android's verbose log.
 */
package cn.com.gf.plugins.module;

import android.util.Log;

public class Util {
	private Util() {
	}

	protected static final String TAG = "DownLoadHelper";

	private static Util mInstance = null;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized Util getInstance() {
		if (mInstance == null) {
			mInstance = new Util();
		}
		return mInstance;
	}

	/**
	 * 根据远程uri获得文件名
	 * 
	 * @param uri
	 *            远程文件路径
	 * @return 文件名
	 */
	public static String getDownLoadFileName(String uri) {
		// With no slash, lastIndexOf gives -1, so substring(0) keeps the whole string.
		int slashIndex = uri.lastIndexOf("/");
		String fileFullName = uri.substring(slashIndex + 1);
		// Only the last dot counts: "h/x/c.tar.gz" yields "c.tar".
		int dotIndex = fileFullName.lastIndexOf(".");
		// 没有扩展名时返回完整文件名
		String fileName = dotIndex < 0 ? fileFullName : fileFullName.substring(0, dotIndex);
		Log.v(TAG, "fileName " + fileName);
		return fileName;
	}

	/**
	 * 根据文件的路径获得文件名和扩展名
	 * 
	 * @param uri
	 *            文件路径
	 * @return 文件全名
	 */
	public static String getDownLoadFullFileName(String uri) {
		int slashIndex = uri.lastIndexOf("/");
		// A trailing slash yields an empty name.
		String fileFullName = uri.substring(slashIndex + 1);
		Log.v(TAG, "fileFullName " + fileFullName);
		return fileFullName;
	}
}
