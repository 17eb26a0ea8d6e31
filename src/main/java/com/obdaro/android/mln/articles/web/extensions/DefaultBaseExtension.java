package com.obdaro.android.mln.articles.web.extensions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * The fallback for url loads no other extension handled: the app's own links
 * (mln://local/nav/..., mln://local/jump/...) open their screen in the app; any other link is
 * handed to the system (browser, dialer, mail ...).
 */
public class DefaultBaseExtension implements WebViewExtension {

    @NonNull
    @Override
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        final Context context = view.getContext();
        final Optional<MlnUri> mlnUri = MlnUris.tryParseUri(url);
        final Intent intent;
        if (mlnUri.isPresent()) {
            intent = MlnUriIntents.forUri(context, mlnUri.get());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("No activity can open %s", url);
        }
        return ProcessingStatus.HANDLED;
    }
}
