/*
 * Wraps a custom-template ad as an app-open ad, but only when it carries both a non-empty
 * call-to-action text and an image whose URI parses as an HTTP URL. create first checks the asset
 * names, then reads the text and image and parses the URI through getImageHttpUrl. If any piece is
 * missing it logs and returns absent, so callers never get a partly filled ad. Impressions and
 * clicks are passed on to the wrapped ad, and the Context argument is not used.
 */
package com.obdaro.android.mln.app.data.ads.dfp;

import android.content.Context;
import android.net.Uri;

import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class NativeDfpAppOpenAd implements AppOpenNativeAd {
	public static final String CALL_TO_ACTION_DESC_TAG = "CallToAction";
	public static final String IMAGE_URL_TAG = "PhoneImage";

	public static Optional<NativeDfpAppOpenAd> create(NativeCustomTemplateAd nativeCustomTemplateAd) {
		// Copied into a set so the two required asset names can be checked before any asset is
		// read.
		final Set<String> attrNames = Sets.newHashSet(nativeCustomTemplateAd.getAvailableAssetNames());
		Optional<NativeDfpAppOpenAd> result = Optional.absent();
		if (attrNames.contains(CALL_TO_ACTION_DESC_TAG) && attrNames.contains(IMAGE_URL_TAG)) {
			final String callToActionDesc = (String) nativeCustomTemplateAd.getText(CALL_TO_ACTION_DESC_TAG);
			final NativeAd.Image image = nativeCustomTemplateAd.getImage(IMAGE_URL_TAG);

			Optional<HttpUrl> imageHttpUrl = getImageHttpUrl(image);

			// An empty string counts as missing, the same as null.
			if (!Strings.isNullOrEmpty(callToActionDesc) && imageHttpUrl.isPresent()) {
				result = Optional.of(new NativeDfpAppOpenAd(nativeCustomTemplateAd, callToActionDesc, imageHttpUrl.get()));
			} else {
				Timber.d("Unable to unmarshall call to action desc. or image url");
			}
		} else {
			Timber.d("Required keys missing from key set for ad: %s", attrNames);
		}
		return result;
	}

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

	private final String callToActionDesc;
	private final HttpUrl imageUrl;
	private NativeCustomTemplateAd nativeAd;
	private NativeDfpAppOpenAd(final NativeCustomTemplateAd nativeCustomTemplateAd,
							   final String callToActionDesc,
							   final HttpUrl parsedImageUrl) {
		this.nativeAd = nativeCustomTemplateAd;
		this.callToActionDesc = callToActionDesc;
		this.imageUrl = parsedImageUrl;
	}


	@Override
	public String getCallToAction() {
		return this.callToActionDesc;
	}

	@Override
	public HttpUrl getImageUri() {
		return imageUrl;
	}

	@Override
	public void recordImpression(Context context) {
		nativeAd.recordImpression();
	}

	@Override
	public void handleClick(Context context, String clickedComponent) {
		// The clicked component name is passed on unchanged as the asset name.
		nativeAd.performClick(clickedComponent);
	}
}
