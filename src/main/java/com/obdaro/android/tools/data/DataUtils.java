package com.obdaro.android.tools.data;

import com.obdaro.android.mln.BuildConfig;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared data helpers: the app-wide {@link Gson} and app version comparison.
 */
public enum DataUtils {
	;

	private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+");
	private static final Gson GSON = new GsonBuilder().create();

	public static Gson gson() {
		return GSON;
	}

	/**
	 * Compares a version string ("v4.21.0.4", "4.21", ...) to the installed app version.
	 *
	 * @return negative if {@code version} is older than the app, 0 if equal, positive if newer
	 */
	public static int compareToCurrentAppVersion(String version) {
		return compareVersions(version, BuildConfig.VERSION_NAME);
	}

	static int compareVersions(String first, String second) {
		final int[] a = parseVersion(first);
		final int[] b = parseVersion(second);
		final int length = Math.max(a.length, b.length);
		for (int i = 0; i < length; i++) {
			final int left = i < a.length ? a[i] : 0;
			final int right = i < b.length ? b[i] : 0;
			if (left != right) {
				return left < right ? -1 : 1;
			}
		}
		return 0;
	}

	private static int[] parseVersion(String version) {
		final String[] parts = Strings.nullToEmpty(version).split("\\.");
		final int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			final Matcher matcher = VERSION_NUMBER.matcher(parts[i]);
			numbers[i] = matcher.find() ? Integer.parseInt(matcher.group()) : 0;
		}
		return numbers;
	}
}
