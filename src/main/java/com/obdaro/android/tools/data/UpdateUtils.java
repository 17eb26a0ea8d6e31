package com.obdaro.android.tools.data;

import com.google.common.base.MoreObjects;

public enum UpdateUtils {
	;

	/** An app update the user is asked to install */
	public static class UpdateVersionInfo {
		/** The version offered */
		public final String version;
		/** Where the update is installed from (store page) */
		public final String url;

		public UpdateVersionInfo(String version, String url) {
			this.version = version;
			this.url = url;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("version", version).add("url", url).toString();
		}
	}
}
