package com.obdaro.android.tools.data;

import android.content.Context;
import android.support.annotation.NonNull;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Named cache folders: {@link #getCacheDir} prefers the external cache (falling back to the internal
 * one), {@link #getInternalCacheDir} always uses the app's private cache. Both create the folder.
 */
public enum CacheUtils {
	;

	@NonNull
	public static File getCacheDir(Context context, String name) {
		File root = null;
		try {
			root = context.getExternalCacheDir();
		} catch (RuntimeException e) {
			Timber.w(e, "External cache unavailable");
		}
		if (root == null || !(root.isDirectory() || root.mkdirs()) || !root.canWrite()) {
			root = context.getCacheDir();
		}
		return ensureDir(new File(root, name));
	}

	@NonNull
	public static File getInternalCacheDir(Context context, String name) {
		return ensureDir(new File(context.getCacheDir(), name));
	}

	/** Deletes everything inside the named cache folder (internal and external copies) */
	public static void clearCacheDir(Context context, String name) throws IOException {
		FileUtils.cleanDirectory(getCacheDir(context, name));
		FileUtils.cleanDirectory(getInternalCacheDir(context, name));
	}

	private static File ensureDir(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Timber.w("Unable to create cache dir %s", dir);
		}
		return dir;
	}
}
