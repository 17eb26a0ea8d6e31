/*
 * Turns the ad server's JSON answer into an MlnAdResponse. Gson maps the stream onto the private
 * ResponseData, AdData and CreativeData shapes, and readResponse() then filters each entry and
 * converts it into an MlnAd through MlnAdImpl's builder. Entries lacking an id, or whose
 * ad_type_id MlnAdType does not know, are dropped with a warning, and an empty list is what the
 * response reports as no fill. Only creatives of type "text" become creative objects; any other
 * type leaves the ad without one.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import timber.log.Timber;

/**
 * Reads the ad server's answer:
 * <pre>{"ads": [{"id", "company", "ad_type_id", "cat_id", "subcat_id", "national", "click_url",
 *   "call_to_action", "image_url", "creative": {"type": "text", "title", "content", "image_url"}}]}</pre>
 * An empty or absent "ads" list is no fill. Ads without an id or with an unknown ad type are skipped.
 */
public class MlnAdAdParser {
    private static final String TEXT_CREATIVE = "text";
    /**
     * Used when the server omits cat_id or subcat_id, so every parsed ad carries a category; it is
     * the same "0" front-page id that MlnAdRequest sends when the advice names none.
     */
    private static final String FRONT_PAGE_ID = "0";

    private static class ResponseData {
        List<AdData> ads;
    }

    private static class AdData {
        String id;
        String company;
        @SerializedName("ad_type_id")
        String adTypeId;
        @SerializedName("cat_id")
        String catId;
        @SerializedName("subcat_id")
        String subcatId;
        boolean national;
        @SerializedName("click_url")
        String clickUrl;
        @SerializedName("call_to_action")
        String callToAction;
        @SerializedName("image_url")
        String imageUrl;
        CreativeData creative;
    }

    private static class CreativeData {
        String type;
        String title;
        String content;
        @SerializedName("image_url")
        String imageUrl;
    }

    public static MlnAdResponse readResponse(InputStream inputStream) throws IOException {
        final ResponseData data;
        // The reader, and with it the caller's stream, is closed when parsing ends. JSON errors
        // are rethrown as IOException so callers handle a single failure type.
        try (Reader reader = new InputStreamReader(inputStream, Charsets.UTF_8)) {
            data = new Gson().fromJson(reader, ResponseData.class);
        } catch (JsonParseException e) {
            throw new IOException("Unable to parse ad response", e);
        }

        final ImmutableList.Builder<MlnAd> ads = ImmutableList.builder();
        // Gson returns null for an empty stream and leaves ads null when the key is absent; both
        // cases yield an empty response, which means no fill.
        if (data != null && data.ads != null) {
            for (AdData adData : data.ads) {
                final MlnAdType type = MlnAdType.fromId(adData.adTypeId);
                if (Strings.isNullOrEmpty(adData.id) || type == null) {
                    Timber.w("Skipping ad without id or with unknown ad type: id=%s type=%s", adData.id, adData.adTypeId);
                    continue;
                }
                // Fields are normalized as the ad is built: a null company becomes "", a missing
                // category becomes "0", and an empty click_url becomes null, so an absent click
                // target has a single form.
                ads.add(MlnAdImpl.builder()
                        .id(adData.id)
                        .company(Strings.nullToEmpty(adData.company))
                        .type(type)
                        .adTypeId(adData.adTypeId)
                        .catId(MoreObjects.firstNonNull(adData.catId, FRONT_PAGE_ID))
                        .subcatId(MoreObjects.firstNonNull(adData.subcatId, FRONT_PAGE_ID))
                        .national(adData.national)
                        .clickTargetUrl(Strings.emptyToNull(adData.clickUrl))
                        .callToAction(adData.callToAction)
                        .image(adData.imageUrl)
                        .creative(readCreative(adData.creative))
                        .build());
            }
        }
        return new MlnAdResponse(ads.build());
    }

    private static Creative readCreative(CreativeData creative) {
        Creative result = null;
        // The type match ignores case, so "TEXT" also yields a TextAdCreative; a missing creative
        // or any other type returns null.
        if (creative != null && TEXT_CREATIVE.equalsIgnoreCase(creative.type)) {
            result = new TextAdCreative(creative.title, creative.content, creative.imageUrl);
        }
        return result;
    }
}
