/*
 * Describes one request to the app's ad server: the ad type, an immutable copy of the advisor's
 * string advice, and an optional location. getResponse() hands the request to one
 * DefaultMlnAdRequestProcessor shared by all requests. The getters expose the targeting, filling
 * in "0" where the advice names no category or subcategory.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.adapters.MLNAdvice;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A request for one ad of a type from the app's own ad server, for the category and
 * subcategory named in the advice ("catId", "feedId"; "0" = the front page).
 */
public class MlnAdRequest {
    private static final String FRONT_PAGE_ID = "0";
    private static final int DEFAULT_NUMBER_OF_SPOTS = 1;
    /**
     * Static, so every request in the process goes through the same processor instance.
     */
    private static final MlnAdRequestProcessor PROCESSOR = new DefaultMlnAdRequestProcessor();

    private final MlnAdType adType;
    private final Map<String, String> advice;
    @Nullable
    private final Location location;

    private MlnAdRequest(MlnAdType adType, Map<String, String> advice, @Nullable Location location) {
        this.adType = Preconditions.checkNotNull(adType);
        // ImmutableMap's builder rejects null keys and values, so entries with either are dropped
        // here instead of failing, and a null advice map gives an empty copy. Copying also keeps
        // later changes to the caller's map out of this request.
        final ImmutableMap.Builder<String, String> adviceCopy = ImmutableMap.builder();
        if (advice != null) {
            for (Map.Entry<String, String> entry : advice.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    adviceCopy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.advice = adviceCopy.build();
        this.location = location;
    }

    public static MlnAdRequest createRequest(MlnAdType adType, Map<String, String> advice, @Nullable Location location) {
        return new MlnAdRequest(adType, advice, location);
    }

    /**
     * Blocking: asks the ad server; a failed request gives an unfilled response.
     */
    public MlnAdResponse getResponse(Context context) {
        return PROCESSOR.request(context, this);
    }

    public String getRequestedCategory() {
        // For example, advice without a category id entry asks for category "0".
        return MoreObjects.firstNonNull(advice.get(MLNAdvice.CATEGORY_ID), FRONT_PAGE_ID);
    }

    public String getRequestedSubcategory() {
        return MoreObjects.firstNonNull(advice.get(MLNAdvice.SUBCATEGORY_ID), FRONT_PAGE_ID);
    }

    public Optional<Location> getRequestedLocation() {
        return Optional.fromNullable(location);
    }

    public int getNumberOfSpots() {
        return DEFAULT_NUMBER_OF_SPOTS;
    }

    public MlnAdType getRequestedAdType() {
        return adType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", adType)
                .add("cat", getRequestedCategory())
                .add("subcat", getRequestedSubcategory())
                .toString();
    }
}
