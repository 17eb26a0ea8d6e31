/*
 * Sends a fire-and-forget GET to the ad server when another network filled a slot.
 * logBackfillImpression() picks the impression setting key, and logBackfillMetric() queues the
 * work on the app's executor. The background task builds the URL from settings and app data,
 * requests it through the app's network service, and closes the body. Any error, or a missing
 * executor, drops the report with at most a debug log.
 */
package com.obdaro.android.mln.ads.backfill;

import android.content.Context;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Reports to the app's own ad server that a third-party network (the backfill) filled a slot the
 * app's own ads left empty. Uses the impression service (MLN_AD_IMPRESSION_SERVICE_4) with ad id
 * "0" and the filling network's id in "_AD_NETWORK_ID_" and the "ad_network_id" parameter.
 */
public class MlnBackfillMetricUtils {
    private static final String DEFAULT_URL = "http://adserving.newsapp.example/ad_imp.php";
    /**
     * Reported as the ad id, since the filled slot carries no ad from this server.
     */
    private static final String BACKFILL_AD_ID = "0";

    public static void logBackfillImpression(final Context contextIn, final AdNetworkType network,
                                             final MlnAdType type, final String catId, final String subcatId) {
        logBackfillMetric(contextIn, "MLN_AD_IMPRESSION_SERVICE_4", network, type, catId, subcatId);
    }

    private static void logBackfillMetric(final Context contextIn, final String settingsKey, final AdNetworkType network,
                                          final MlnAdType type, final String catId, final String subcatId) {
        // Only the application context is kept, and only weakly, so a queued task holds no
        // Activity; the task does nothing if the context is gone.
        final WeakReference<Context> wContext = new WeakReference<>(contextIn.getApplicationContext());
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                final Context context = wContext.get();
                if (context != null) {
                    try {
                        final ModifiableURL url = getBackfillMetricUrl(context, settingsKey, network, type, catId, subcatId);
                        final Response result = MobileLocalNews.getNetworkService()
                                .getUrl(url.toString())
                                .toBlocking().first();
                        // Closing the body releases the OkHttp connection; the response content
                        // itself is not needed.
                        result.body().close();
                    } catch (Throwable t) {
                        Timber.d(t, "Error recording backfill metric %s", settingsKey);
                    }
                }
            }
        };
        final ExecutorService execServ = MobileLocalNews.getExecutorService();
        if (execServ != null) {
            execServ.submit(r);
        }
    }

    private static ModifiableURL getBackfillMetricUrl(Context context, String settingsKey, AdNetworkType network,
                                                      MlnAdType type, String catId, String subcatId) {
        final String urlString = MobileLocalNews.getSettingRetriever()
                .getSettingForKey(settingsKey).or(DEFAULT_URL);
        final ModifiableURL url = ModifiableURL.parse(urlString);
        Preconditions.checkNotNull(url, "Unable to parse url to a ModifiableURL " + urlString);
        AppDataUtils.applyAppAndPhoneData(context, url, true);
        AppDataUtils.applyLocationData(url);
        AppDataUtils.applyRunData(url, context);
        // Only the first occurrence of each placeholder token in the URL template is replaced; for
        // example, for a FEED ad the _AD_TYPE_ID_ token becomes "1".
        url.replaceFirstMatchingValue("_CATEGORY_ID_", catId);
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcatId);
        url.replaceFirstMatchingValue("_AD_ID_", BACKFILL_AD_ID);
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", type.getId());
        url.replaceFirstMatchingValue("_AD_NETWORK_ID_", network.getId());
        url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "0");
        url.addParam("ad_network_id", network.getId());
        return url;
    }
}
