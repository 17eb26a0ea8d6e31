/*
 * Concrete web subcategory whose URL comes from its fragment arguments, set by newInstance. It
 * takes its chrome client from the host activity when that activity implements Host, else the base
 * default.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebChromeClient;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.SubcategoryType;

public class WebViewFragment extends SubcategoryBaseWebViewFragment {

    /**
     * Stores the URL next to the category arguments; a null URL means nothing loads.
     */
    public static WebViewFragment newInstance(String catId, String subcatId, String url) {
        final WebViewFragment f = new WebViewFragment();
        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(URL_KEY, url);
        f.setArguments(args);
        return f;
    }

    /**
     * Activities implement this to provide the chrome client these fragments use.
     */
    public interface Host {
        DefaultChromeClient getChromeClient();
    }

    private static final String URL_KEY = "url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTargetUrl() {
        return getArguments().getString(URL_KEY);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }

    /**
     * Runs during onCreateView, so getActivity is normally set; a non-Host activity falls back to
     * the base DefaultChromeClient.
     */
    @Override
    protected WebChromeClient getWebChromeClient(final Context context) {
        final WebChromeClient chromeClient;
        final Activity activity = getActivity();
        // give us the chance to inject something different
        if (activity != null && activity instanceof Host) {
            chromeClient = ((Host) activity).getChromeClient();
        } else {
            chromeClient = super.getWebChromeClient(context);
        }

        return chromeClient;
    }


}
