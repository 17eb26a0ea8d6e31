/*
 * Wraps a custom-template ad for article swiping when it has an image asset whose URI parses as an
 * HTTP URL, and otherwise logs and returns absent. create checks the asset name, fetches the image
 * and parses its URI through getImageHttpUrl. Unlike the app-open wrapper, it needs no
 * call-to-action text. Impressions and clicks go to the wrapped ad, and getNativeAd hands that
 * same ad to callers that need it directly.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;
import android.net.Uri;

import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class NativeDfpArticleSwipeAd implements ArticleSwipeNativeAd {
	public static final String IMAGE_URL_TAG = "PhoneImage";

	public static Optional<NativeDfpArticleSwipeAd> create(final NativeCustomTemplateAd nativeCustomTemplateAd) {
		final Set<String> attrNames = Sets.newHashSet(nativeCustomTemplateAd.getAvailableAssetNames());
		Optional<NativeDfpArticleSwipeAd> result = Optional.absent();
		// Only the image asset is required here. Without it the ad is dropped and the asset names
		// found are logged.
		if (attrNames.contains(IMAGE_URL_TAG)) {
			final NativeAd.Image image = nativeCustomTemplateAd.getImage(IMAGE_URL_TAG);

			Optional<HttpUrl> imageHttpUrl = getImageHttpUrl(image);

			if (imageHttpUrl.isPresent()) {
				result = Optional.of(new NativeDfpArticleSwipeAd(nativeCustomTemplateAd, imageHttpUrl.get()));
			} else {
				Timber.d("Unable to unmarshall call to action desc. or image url");
			}
		} else {
			Timber.d("Required keys missing from key set for ad: %s", attrNames);
		}
		return result;
	}

	/**
	 * A null URI or a non-HTTP(S) string both give absent, because HttpUrl.parse returns null for
	 * anything it cannot read as an http or https URL.
	 */
	private static Optional<HttpUrl> getImageHttpUrl(final NativeAd.Image image) {
		Optional<HttpUrl> result = Optional.absent();
		final Uri imageUri = image.getUri();
		if (imageUri != null) {
			final HttpUrl parsedImageUrl = HttpUrl.parse(imageUri.toString());
			if (parsedImageUrl != null) {
				result = Optional.of(parsedImageUrl);
			}
		}
		return result;
	}

	private final HttpUrl imageUrl;
	private NativeCustomTemplateAd nativeAd;

	private NativeDfpArticleSwipeAd(final NativeCustomTemplateAd nativeCustomTemplateAd,
									final HttpUrl parsedImageUrl) {
		this.nativeAd = nativeCustomTemplateAd;
		this.imageUrl = parsedImageUrl;
	}

	@Override
	public HttpUrl getImageUri() {
		return imageUrl;
	}

	@Override
	public void recordImpression(Context context) {
		// The Context is ignored, and the wrapped ad records the impression itself.
		nativeAd.recordImpression();
	}

	@Override
	public void handleClick(Context context, String clickedComponent) {
		nativeAd.performClick(clickedComponent);
	}

	/**
	 * Returns the same instance that was passed to create.
	 */
	public NativeCustomTemplateAd getNativeAd() {
		return nativeAd;
	}
}
