/*
 * Adapts a content ad into a box ad for the stream. create always returns a present value,
 * whatever the ad holds. The image URL comes from the ad's first image; with no images the empty
 * string is parsed, and HttpUrl.parse gives null for that. getStreamData wraps the ad in
 * DfpAdStreamData, whose id is a hash of headline, body, image URL and width flag, so the same ad
 * in wide and narrow slots gets two distinct ids.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.List;

import okhttp3.HttpUrl;

public class NativeDfpBoxAd implements NativeBoxAd {
	/**
	 * Guava's goodFastHash is asked for at least 12 bits. Guava does not promise the same output
	 * across program runs, so these ids are only comparable within one run.
	 */
	public static final HashFunction HASH_FUNCTION = Hashing.goodFastHash(12);

	public static Optional<NativeDfpBoxAd> create(final NativeContentAd nativeCustomTemplateAd) {
		return Optional.of(new NativeDfpBoxAd(nativeCustomTemplateAd));
	}

	private NativeContentAd nativeAd;
	private final HttpUrl imageUrl;

	private NativeDfpBoxAd(final NativeContentAd nativeCustomTemplateAd) {
		nativeAd = nativeCustomTemplateAd;
		final Optional<String> imageUrl = getImageUrl(nativeCustomTemplateAd);
		if(imageUrl.isPresent()) {
			this.imageUrl = HttpUrl.parse(imageUrl.get());
		} else {
			// HttpUrl.parse("") returns null, so getImageUri gives null for an ad without images.
			this.imageUrl = HttpUrl.parse("");
		}
	}

	@Override
	public HttpUrl getImageUri() {
		return imageUrl;
	}

	@Override
	public BaseAdStreamData getStreamData(final boolean isWide, final StreamData.Remover remover) {
		return new DfpAdStreamData(nativeAd, isWide, remover);
	}

	@Override
	public void recordImpression(Context context) {

	}

	@Override
	public void handleClick(Context context, String clickedComponent) {

	}

	public static Optional<String> getImageUrl(final NativeContentAd nativeCustomTemplateAd) {
		final List<NativeAd.Image> images = nativeCustomTemplateAd.getImages();
		Optional<String> result = Optional.absent();
		// Only the first image is used. An empty list gives absent.
		if (!images.isEmpty()) {
			result = Optional.of(images.get(0).getUri().toString());
		}
		return result;
	}

	public static String getStableId(final NativeContentAd nativeContentAd, final boolean wideTeaser) {
		Preconditions.checkNotNull(nativeContentAd);
		// The order of the fields matters. Hashing the same ad with wideTeaser true and then false
		// gives different ids, because the flag is the last input.
		final HashCode hc = HASH_FUNCTION.newHasher()
				.putString(nativeContentAd.getHeadline(), Charsets.UTF_8)
				.putString(nativeContentAd.getBody(), Charsets.UTF_8)
				.putString(getImageUrl(nativeContentAd).or(""), Charsets.UTF_8)
				.putBoolean(wideTeaser)
				.hash();
		return hc.toString();
	}

	/**
	 * Stream item carrying the content ad. Its id comes from getStableId, so it depends on the
	 * ad's text, image and width.
	 */
	public static class DfpAdStreamData extends BaseAdStreamData {
		private final NativeContentAd ad;

		public DfpAdStreamData(final NativeContentAd ad, final boolean wideTeaser, final StreamData.Remover remover) {
			super(remover, getStableId(ad, wideTeaser), wideTeaser);
			this.ad = ad;
		}

		public NativeContentAd getAd() {
			return ad;
		}
	}
}
