/*
 * Reports ad impressions and clicks to a metrics endpoint as fire-and-forget GET requests. Each
 * public method holds the context weakly and queues a task on the app executor. That task builds
 * the URL from a setting, fills in the ad's placeholders, adds app, phone, location and run data,
 * and sends it. Failures are only logged at debug level. Nothing is sent if the executor is absent
 * or the context has been collected.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import okhttp3.Response;

import timber.log.Timber;

public class MlnAdMetricServiceUtils {

  private static ModifiableURL getAdagogoAdImpressionUrl(final Context context, final MlnAd ad){
  	ModifiableURL url = getUrlWithBaseMetrics(context,"MLN_AD_IMPRESSION_SERVICE_4");
  	url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
  	url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
  	url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
  	url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
  	return url;
  }
  
  private static ModifiableURL getAdagogoClickMetricUrl(final Context context, final MlnAd ad){
  	ModifiableURL url = getUrlWithBaseMetrics(context, "MLN_AD_CLICK_URL");
    url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
  	url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
  	url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
  	url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
  	url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "0");
    return url;
  }
  
  private static ModifiableURL getUrlWithBaseMetrics(final Context context, final String settingsKey){
  	  // Used when the settings key has no value; the impression and click keys share this same
  	  // default.
  	  final String prodUrl = "http://adserving.newsapp.example/ad_imp.php";
        String url = MobileLocalNews.getSettingRetriever().getSettingForKey(settingsKey).or(prodUrl);
        ModifiableURL modUrl = ModifiableURL.parse(url);
        Preconditions.checkNotNull(modUrl, "Unable to parse url to a ModifiableURL " + url);
        AppDataUtils.applyAppAndPhoneData(context, modUrl, true);
        AppDataUtils.applyLocationData(modUrl);
        AppDataUtils.applyRunData(modUrl, context);
        return modUrl;
  }
  
  public static void logAdagogoClick(Context contextIn , final MlnAd ad){
  	// The weak reference keeps the queued task from holding the context alive. If the context is
  	// collected before the task runs, the click is not reported and no error is logged.
  	final WeakReference<Context> wContext = new WeakReference<>(contextIn);
  	Runnable r = new Runnable() {
          @Override
          public void run() {
            final Context context = wContext.get();
            if (context != null) {
              // Any error, from building the URL or from the network, is caught and logged, so it
              // never escapes into the executor.
              try {
                ModifiableURL url = getAdagogoClickMetricUrl(context, ad);
                sendMLNAdMetric(url);
              } catch (Throwable t) {
                Timber.d(t, "Error recording mln ad click metric");
              }
            }
          }
        };
  	submitRunnable(r);
  }

  private static void submitRunnable(Runnable r) {
    ExecutorService execServ = MobileLocalNews.getExecutorService();
  	// With no executor, the runnable is dropped without running.
  	if(execServ != null) {
  		execServ.submit(r);
  	}
  }

  public static void logAdagogoImpression(final Context contextIn, final MlnAd ad){
    final WeakReference<Context> wContext = new WeakReference<>(contextIn);
    Runnable r = new Runnable() {
      @Override
      public void run() {
        Context context = wContext.get();
        if (context != null) {
          try {
            ModifiableURL url = getAdagogoAdImpressionUrl(context, ad);
            sendMLNAdMetric(url);
          } catch (Throwable t) {
            Timber.d(t, "Error recording mln ad impression metric");
          }
        }
      }
    };
    submitRunnable(r);
  }
  
  /**
   * Runs on the executor thread and blocks until the response arrives. The content is ignored and
   * only the body is closed; any exception propagates to the caller's catch.
   */
  private static void sendMLNAdMetric(ModifiableURL url){
      final Response result = MobileLocalNews.getNetworkService()
          .getUrl(url.toString())
          .toBlocking().first();
      result.body().close();
  }
}
