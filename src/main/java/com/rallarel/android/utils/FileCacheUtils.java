/*
 * Maps URLs and paths onto files under the app's external cache directory and manages that
 * storage. Remote URLs are hashed with StringUtils.md5 into file names in a cache/ subfolder,
 * which lets getCachedImageUrl prefer a local copy when one exists. Other helpers measure and
 * clear image caches, including Glide's disk cache, and write a single reusable temporary JPEG.
 */
package com.rallarel.android.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.rallarel.android.SPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

/**
 * 处理一些文件到cache路径的操作
 */
public class FileCacheUtils {

	/**
	 * Resolved once when the class loads, so SPApplication must already be available by then;
	 * every path here is built from it and its trailing slash.
	 */
	public static final String basePath = SPApplication.getInstance().getExternalCacheDir().getAbsolutePath() + "/";

	/**
	 * 获取到cache的绝对路径
	 */
	public static String getCachePath() {
		String path = basePath + "cache/";
		// Creates the folder on every call if it is missing, so callers can write into the
		// returned path at once.
		ensureDirectory(path);
		return path;
	}

	/**
	 * 获取到data路径的绝对路径
	 */
	public static String getDataPath() {
		String path = basePath + "data/";
		ensureDirectory(path);
		return path;
	}

	/**
	 * 获取文件URL地址（优先返回本地）
	 */
	public static String getCachedImageUrl(String imageUrl) {
		String filePath = getCachedFilePath(imageUrl);
		return new File(filePath).isFile() ? "file:///" + filePath : imageUrl;
	}

	/**
	 * 去除url的参数列表
	 */
	public static final String stripQuery(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// Cuts at the last question mark, so "a/b.jpg?x=1" becomes "a/b.jpg"; a URL without one is
		// returned as is.
		int startPos = url.lastIndexOf("?");
		return startPos != -1 ? url.substring(0, startPos) : url;
	}

	/**
	 * 转换到url地址
	 */
	public static String toFileUrl(String localImagePath) {
		return "file://" + new File(localImagePath).getAbsolutePath();
	}

	/**
	 * 获取到本地缓存文件的绝对路径
	 */
	public static String getCachedFilePath(String url) {
		return getCachePath() + getHashedName(url);
	}

	/**
	 * 获取到MD5的名字
	 */
	public static String getHashedName(String url) {
		String name = "";
		// A null or empty URL gives an empty name, and getCachedFilePath then returns the cache
		// folder itself.
		if (!TextUtils.isEmpty(url)) {
			name = StringUtils.md5(url);
		}
		return name;
	}

	/**
	 * 确保Directory，没有则创建
	 */
	private static void ensureDirectory(String dirPath) {
		File file = new File(dirPath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 图片缓存的大小
	 */
	public static String getImageCacheSize() {
		String cacheSize = "0.0";
		// Measures Glide's default internal disk cache folder, not basePath. The result is in
		// megabytes with one decimal: 1572864 bytes gives "1.5M", and an empty or absent folder
		// gives "0.0M".
		String picCacheDir = SPApplication.getInstance().getCacheDir() + "/image_manager_disk_cache";
		if (calculateDirSize(picCacheDir) > 0) {
			double cacheSizeD = (calculateDirSize(picCacheDir) / 1024d / 1024d);
			cacheSize = new DecimalFormat("0.0").format(cacheSizeD);
		}
		return cacheSize + "M";
	}

	/**
	 * 计算文件夹大小
	 *
	 * @return 大小 long
	 */
	private static long calculateDirSize(String dirPath) {
		File file;
		long allSize = 0;
		if (!TextUtils.isEmpty(dirPath)) {
			file = new File(dirPath);
			if (file.exists()) {
				File[] list = file.listFiles();
				for (int i = 0; i < list.length; i++) {
					if (list[i].exists()) {
						if (list[i].isFile()) {
							allSize += list[i].length();
						} else if (list[i].isDirectory()) {
							allSize += calculateDirSize(list[i].getAbsolutePath());
						}
					}
				}
			}
		}
		return allSize;
	}

	/**
	 * 清空图片缓存
	 */
	public static int clearImageCache() {
		// Returns 1 when emptying basePath completes and 2 when it throws. Glide's disk cache must
		// not be cleared on the main thread, so from there the clear runs on a new thread, and its
		// outcome never changes the code.
		int code = 2;
		try {
			deleteDirectory(basePath);
			code = 1;
		} catch (Exception e) {
		}
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Glide.get(SPApplication.getInstance()).clearDiskCache();
					}

				}).start();
			} else {
				Glide.get(SPApplication.getInstance()).clearDiskCache();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return code;
	}

	/**
	 * 删除文件夹下的所有文件
	 */
	public static void deleteDirectory(String path) {
		File file = new File(path);
		if (file.exists()) {
			File[] list = file.listFiles();
			// Empties the tree depth-first: files are deleted, and subfolders are emptied and then
			// removed, but the top folder itself is kept.
			for (int i = 0; i < list.length; i++) {
				if (list[i].exists() && list[i].isFile()) {
					list[i].delete();
				} else {
					if (list[i].exists() && list[i].isDirectory()) {
						deleteDirectory(list[i].getAbsolutePath());
						list[i].delete();
					}
				}
			}
		}
	}

	public static Uri toUri(String imagePath) {
		Uri uri = null;
		try {
			uri = Uri.fromFile(new File(imagePath));
		} catch (Exception e) {
		}
		return uri;
	}

	public static String saveTempImage(Bitmap bitmap) {
		// Always reuses one tmp_image file, replacing the previous one with a quality-100 JPEG;
		// the path is returned even when writing failed.
		String path = basePath + "tmp_image";
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
}
