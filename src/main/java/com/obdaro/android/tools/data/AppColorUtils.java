package com.obdaro.android.tools.data;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import timber.log.Timber;

/**
 * Holds the app's tint colour (the "theme") and builds the colour filters the screens use.
 */
public enum AppColorUtils {
	;

	private static final String TAG = AppColorUtils.class.getSimpleName();

	/** Darkening applied to images that carry text on top of them (tiles, featured header) */
	private static final float IMAGE_DARKEN_SCALE = 0.7f;

	private static final Tint DEFAULT_TINT = new Tint(Color.parseColor("#1E88E5"), false);

	private static volatile Tint defaultTint = DEFAULT_TINT;

	public static void setDefaultTint(@Nullable Tint tint) {
		defaultTint = tint != null ? tint : DEFAULT_TINT;
	}

	@NonNull
	public static Tint getDefaultTint() {
		return defaultTint;
	}

	/** A filter that paints the (white) source in the app's tint colour */
	public static ColorFilter createTintFilter() {
		return new PorterDuffColorFilter(getDefaultTint().color, PorterDuff.Mode.SRC_IN);
	}

	/** A filter that darkens an image so white text on it stays legible */
	public static ColorFilter createImageDarkenFilter() {
		final ColorMatrix matrix = new ColorMatrix();
		matrix.setScale(IMAGE_DARKEN_SCALE, IMAGE_DARKEN_SCALE, IMAGE_DARKEN_SCALE, 1f);
		return new ColorMatrixColorFilter(matrix);
	}

	public static class Tint {
		@ColorInt public final int color;
		/** True when the tint is light and text drawn on it must be dark */
		public final boolean light;

		public Tint(@ColorInt int color, boolean light) {
			this.color = color;
			this.light = light;
		}

		/**
		 * Reads the IN_APP_UI_TINT_COLOR setting: either a bare colour ("#rrggbb") or an object
		 * {"color": "#rrggbb" | int, "light": bool}. Falls back to the default tint when unreadable.
		 */
		@NonNull
		public static Tint fromJsonString(Gson gson, String json) {
			if (Strings.isNullOrEmpty(json)) {
				return getDefaultTint();
			}
			try {
				final String trimmed = json.trim();
				if (trimmed.startsWith("#")) {
					return new Tint(Color.parseColor(trimmed), false);
				}
				final JsonElement element = gson.fromJson(trimmed, JsonElement.class);
				if (element != null && element.isJsonPrimitive()) {
					return new Tint(parseColor(element.getAsJsonPrimitive()), false);
				}
				if (element != null && element.isJsonObject()) {
					final JsonObject object = element.getAsJsonObject();
					final JsonElement color = object.has("color") ? object.get("color") : object.get("tint");
					if (color != null && color.isJsonPrimitive()) {
						final JsonElement light = object.get("light");
						final boolean isLight = light != null && light.isJsonPrimitive() && light.getAsBoolean();
						return new Tint(parseColor(color.getAsJsonPrimitive()), isLight);
					}
				}
			} catch (JsonParseException | IllegalArgumentException e) {
				Timber.w(e, "%s: unable to read tint %s", TAG, json);
			}
			return getDefaultTint();
		}

		private static int parseColor(JsonPrimitive primitive) {
			if (primitive.isNumber()) {
				return primitive.getAsInt();
			}
			String value = primitive.getAsString().trim();
			if (!value.startsWith("#")) {
				value = "#" + value;
			}
			return Color.parseColor(value);
		}
	}
}
