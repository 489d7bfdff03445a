/*
 * Utility file work: a recursive delete, unzipping an archive into a folder, copying assets into
 * the app's files folder, and reading a file as UTF-8 text. The unzip, asset-copy and read methods
 * all stream bytes through the shared private copy loop. doDecompress and ReadFile turn an
 * IOException into a logged false or an empty string, while copyFileOrDir logs it and stops that
 * copy. One instance is handed out through getInstance.
 */
package cn.com.gf.plugins.module;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTools {
	private FileTools() {
	}

	private static final String TAG = "FileTools";

	private static FileTools mInstance = null;

	/**
	 * Creates the single instance on first use; synchronized so two threads calling at once cannot
	 * each build one.
	 */
	public static synchronized FileTools getInstance() {
		if (mInstance == null) {
			mInstance = new FileTools();
		}
		return mInstance;
	}

	/**
	 * 删除文件或整个文件夹
	 */
	public void deleteFile(File file) {
		// listFiles gives null for a plain file, which ends the recursion. Children go first
		// because a folder must be empty before delete can remove it.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 解压zip文件到outputDir
	 *
	 * @return 解压成功返回true
	 */
	public boolean doDecompress(String zipPath, String outputDir) {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(outputDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// An archive may list a file without a directory entry for its folder, so the
					// parent folder is made here.
					target.getParentFile().mkdirs();
					try (OutputStream os = new FileOutputStream(target)) {
						// On a ZipInputStream, read returns -1 at the end of the current entry, so
						// copy stops there and getNextEntry moves on.
						copy(zis, os);
					}
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "doDecompress error " + zipPath, e);
			return false;
		}
	}

	/**
	 * 把assets中的文件或文件夹拷贝到应用的files目录下，名称不变
	 */
	public void copyFileOrDir(String assetPath, Context context) {
		AssetManager assets = context.getAssets();
		File target = new File(context.getFilesDir(), assetPath);
		try {
			String[] children = assets.list(assetPath);
			// An empty child list is taken to mean a file, e.g. "www/index.html". A non-empty list
			// means a folder, which is made and then filled one child at a time.
			if (children == null || children.length == 0) {
				target.getParentFile().mkdirs();
				try (InputStream is = assets.open(assetPath); OutputStream os = new FileOutputStream(target)) {
					copy(is, os);
				}
			} else {
				target.mkdirs();
				for (String child : children) {
					copyFileOrDir(assetPath + "/" + child, context);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "copyFileOrDir error " + assetPath, e);
		}
	}

	/**
	 * 读取文件内容，失败时返回空字符串
	 */
	public String ReadFile(String path) {
		try (InputStream is = new FileInputStream(path)) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(is, os);
			return new String(os.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.e(TAG, "ReadFile error " + path, e);
			return "";
		}
	}

	private void copy(InputStream is, OutputStream os) throws IOException {
		// Bytes are moved 8192 at a time, so a large file is never held in memory whole.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
}
