/*
 * Shows the paywall over an article. The title, message and login-button texts come from the
 * PAYWALL_TEXT_CONFIG_OBJECT setting, and each one falls back to a string resource when it is
 * missing or empty. The login button opens PaywallLoginActivity. On every resume the fragment asks
 * the session's paywall whether the user is now authorized. If so, it tells the host activity
 * through PaywallStatusListener, at most once per fragment instance.
 */
package com.obdaro.android.mln.articles.paywall;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * Covers the article reader once the paywall meter has denied an article. It offers the subscriber
 * login ({@link PaywallLoginActivity}) and goes away only once the paywall has an authorized user.
 */
public class PaywallFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PaywallFragment.class.getSimpleName();

    /**
     * Implemented by the host activity so it can remove the fragment; dismiss only calls it when
     * the activity implements this interface.
     */
    public interface PaywallStatusListener {
        void onPaywallDismissed(PaywallFragment fragment);
    }

    /**
     * Set once the listener has been told, so later resumes don't report the dismissal again. It
     * stays false while the host is not a listener, so the next resume tries again.
     */
    private boolean dismissed = false;

    public static PaywallFragment newInstance() {
        return new PaywallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.paywall_fragment, container, false);
        final TextView titleView = (TextView) root.findViewById(R.id.paywallTitle);
        final TextView messageView = (TextView) root.findViewById(R.id.paywallMessage);
        final Button loginButton = (Button) root.findViewById(R.id.paywallLoginButton);

        // An absent setting gives an absent Optional, so texts is null and every label below uses
        // its fallback.
        final Optional<PaywallResources> resources = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", RxDataUtils.mapJsonFromString(PaywallResources.class));
        final PaywallResources texts = resources.orNull();

        titleView.setText(texts != null && !Strings.isNullOrEmpty(texts.getTitle())
                ? texts.getTitle() : getString(R.string.paywall_title));
        // With no configured message, the meter's count and limit become the two format arguments
        // of paywall_meter_message; for example, count 10 and limit 10 are passed as 10, 10. A
        // null meter status uses the plain paywall_message instead.
        messageView.setText(texts != null && !Strings.isNullOrEmpty(texts.getMessage())
                ? texts.getMessage() : getMeterMessage());
        loginButton.setText(texts != null && !Strings.isNullOrEmpty(texts.getLoginPrompt())
                ? texts.getLoginPrompt() : getString(R.string.paywall_login_prompt));
        loginButton.setBackgroundColor(AppColorUtils.getDefaultTint().color);
        loginButton.setOnClickListener(this);
        // the paywall takes all touches so the article below can't be read or swiped
        root.setClickable(true);
        return root;
    }

    private String getMeterMessage() {
        final MeterStatus meter = getPaywallStatus().getMeterStatus();
        return meter != null
                ? getString(R.string.paywall_meter_message, meter.getCount(), meter.getLimit())
                : getString(R.string.paywall_message);
    }

    private PaywallStatus getPaywallStatus() {
        // Uses the session that already exists for the activity. It is reached from onCreateView
        // and onResume, so the fragment must be attached.
        final Paywall paywall = MLNSession.getExistingInstance(getActivity()).getPaywall();
        return paywall.getStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, which covers the return from PaywallLoginActivity after a
        // login.
        if (getPaywallStatus().isUserAuthorized()) {
            Timber.d("Paywall user is authorized, dismissing the paywall");
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and a click then does nothing.
        if (activity != null) {
            startActivity(PaywallLoginActivity.newIntent(activity));
        }
    }

    private void dismiss() {
        final Activity activity = getActivity();
        if (!dismissed && activity instanceof PaywallStatusListener) {
            dismissed = true;
            ((PaywallStatusListener) activity).onPaywallDismissed(this);
        }
    }
}
