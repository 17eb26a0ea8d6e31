/*
 * Shows the app open ad held by the AdModule as a full-screen fragment and reports to the host
 * activity through NativeAdListener when the activity implements it. onCreate takes the ad and
 * clears it from the module, and onCreateView binds the image and the call to action. onStart
 * records one impression and an analytics view event. onClick forwards a click with the tapped
 * component and then asks to close. With no ad, onStart asks to close at once.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeAdListener;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpAppOpenAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Optional;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * Full screen "app open" native ad shown over the first ad-bearing screen after loading (added by
 * AdExpirableActivity, which is the {@link NativeAdListener}). The ad is shown once: it is taken out
 * of the AdModule when shown. A tap opens the ad, the close button hands the screen back.
 */
public class NativedAppOpenAdDialogFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = NativedAppOpenAdDialogFragment.class.getSimpleName();

    @Nullable
    private AppOpenNativeAd ad;
    /**
     * onStart runs each time the fragment becomes visible; this flag limits the impression, the
     * view event and adShown to once per fragment instance.
     */
    private boolean impressionRecorded = false;

    public NativedAppOpenAdDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad is read before the module is cleared, so any fragment created afterwards finds no
        // ad and closes itself in onStart.
        final Optional<AppOpenNativeAd> appOpenAd = MobileLocalNews.getAdModule().getAppOpenNativeAd();
        ad = appOpenAd.orNull();
        // the app open ad is shown once per load
        MobileLocalNews.getAdModule().setAppOpenNativeAd(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_app_open_ad, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.app_open_ad_image);
        final TextView callToAction = (TextView) view.findViewById(R.id.app_open_ad_call_to_action);
        view.findViewById(R.id.app_open_ad_close).setOnClickListener(this);
        imageView.setOnClickListener(this);
        callToAction.setOnClickListener(this);
        // keep touches from reaching the screen below
        view.setClickable(true);
        if (ad != null) {
            callToAction.setText(ad.getCallToAction());
            // Without an image URL the image view stays empty, but the call to action and clicks
            // still work.
            if (ad.getImageUri() != null) {
                Picasso.with(inflater.getContext())
                        .load(ad.getImageUri().toString())
                        .fit()
                        .centerInside()
                        .into(imageView);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final NativeAdListener listener = getListener();
        // With no ad, an empty screen is not left up: the listener is asked to close it right
        // away, and nothing is recorded.
        if (ad == null) {
            Timber.d("No app open ad to show");
            if (listener != null) listener.adCloseRequested();
        } else if (!impressionRecorded) {
            impressionRecorded = true;
            ad.recordImpression(getActivity());
            final MLNSession session = MLNSession.getExistingInstance(getActivity());
            session.recordEvent(session.getEventFactory().createAppOpenAdViewEvent());
            if (listener != null) listener.adShown();
        }
    }

    @Override
    public void onClick(View v) {
        final NativeAdListener listener = getListener();
        // Taps on the image or the call to action count as ad clicks, each reported with its own
        // asset tag, while the close button only closes. Every tap ends with a close request.
        if (v.getId() != R.id.app_open_ad_close && ad != null) {
            final String component = v.getId() == R.id.app_open_ad_image ?
                    NativeDfpAppOpenAd.IMAGE_URL_TAG : NativeDfpAppOpenAd.CALL_TO_ACTION_DESC_TAG;
            ad.handleClick(getActivity(), component);
            if (listener != null) listener.adClicked();
        }
        if (listener != null) listener.adCloseRequested();
    }

    @Nullable
    private NativeAdListener getListener() {
        final Activity activity = getActivity();
        // Returns null when the host does not implement the listener, including while the fragment
        // is detached and getActivity() is null.
        return activity instanceof NativeAdListener ? (NativeAdListener) activity : null;
    }
}
