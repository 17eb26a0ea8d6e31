/*
 * Fetches ads by building a request URL and reading the server's reply synchronously. The base URL
 * comes from a setting and contains placeholders that are replaced with the requested category,
 * subcategory and ad type. App, phone, run and location data and the spot count are then added.
 * request blocks the calling thread on the network observable and parses the body with
 * MlnAdAdParser. Any failure or missing result becomes an ErrorAdResponse instead of an exception.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import rx.functions.Func1;

public class DefaultMlnAdRequestProcessor implements MlnAdRequestProcessor {
    private ModifiableURL getRequestUrl(Context context, MlnAdRequest requestParams) {

        // A missing setting yields null rather than a default. If parse then returns null,
        // checkNotNull throws a NullPointerException whose message includes the string.
        final String urlString = MobileLocalNews.getSettingRetriever().getSettingForKey(
            "MLN_ADAGOGO_URL_4").orNull();
        ModifiableURL url = ModifiableURL.parse(urlString);
        Preconditions.checkNotNull(url,
            "Unable to parse Adagogo base url " + urlString);
        url.replaceFirstMatchingValue("_CATEGORY_ID_",
            requestParams.getRequestedCategory());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_",
            requestParams.getRequestedSubcategory());

        AppDataUtils.applyAppAndPhoneData(context, url, true);
        AppDataUtils.applyRunData(url, context);

        // Without a requested location, default location parameters are added rather than none.
        Optional<Location> loc = requestParams.getRequestedLocation();
        if (loc.isPresent()) {
            AppDataUtils.applyLocationData(url, loc.get());
        } else {
            AppDataUtils.applyDefaultLocationData(url);
        }
        // Appended as a plain query parameter, so 3 spots gives number=3; the other values instead
        // fill placeholders already in the template.
        url.addParam("number", Integer.toString(requestParams.getNumberOfSpots()));
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", requestParams.getRequestedAdType().getId());
        return url;
    }

    @Override
    public MlnAdResponse request(Context context, MlnAdRequest request) {
        MlnAdResponse response = null;
        // Built outside the try, so a missing or unparsable base URL throws to the caller instead
        // of producing an ErrorAdResponse.
        ModifiableURL url = getRequestUrl(context, request);
        try {
            response = MobileLocalNews.getNetworkService()
                    .getUrl(url.toString())
                    .compose(OkNetwork.AS_INPUT_STREAM)
                    .map(new Func1<InputStream, MlnAdResponse>() {
                        @Override
                        public MlnAdResponse call(InputStream inputStream) {
                            // Func1 cannot throw checked exceptions, so IOException is wrapped;
                            // the outer catch absorbs it.
                            try {
                                return MlnAdAdParser.readResponse(inputStream);
                            }catch (IOException ioe) {
                                throw new RuntimeException("Failed to parse ad response", ioe);
                            }
                        }
                    })
                    .toBlocking().first();
        } catch (Throwable t) {
            // Just return the error object below rather than throwing
        }
        // Null when the catch ran or the parser returned null, so callers always receive a
        // non-null response.
        if(response == null) {
            response = new MlnAdResponse.ErrorAdResponse(request);
        }
        return response;
    }
}
