package com.obdaro.android.mln.app.data.ads;

import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The Amazon A9 setup, read with Gson from the A9_CONFIG setting:
 * {"enabled": true, "platformUuid": "...", "slots": {"&lt;MlnAdType id&gt;": "&lt;A9 slot uuid&gt;"}}.
 */
public class ANineConfig {
	public static final ANineConfig NULL_CONFIG = new ANineConfig();

	@SerializedName("enabled")
	private boolean enabled;
	@SerializedName("platformUuid")
	private String platformUuid;
	@SerializedName("slots")
	private Map<String, String> slots;

	private ANineConfig() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getPlatformUuid() {
		return platformUuid;
	}

	/**
	 * @return A9 slot uuids keyed by MlnAdType id; never null
	 */
	public Map<String, String> getSlots() {
		return slots != null ? slots : ImmutableMap.<String, String>of();
	}
}
