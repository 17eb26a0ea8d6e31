/*
 * Shows a welcome-wizard page with a push-notification switch that starts checked. Every change of
 * the switch is passed to a PushWelcomePresenter. The presenter is registered as a wizard-complete
 * listener on the host WarmWelcomeActivity and attached in onActivityCreated.
 */
package com.obdaro.android.mln.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.app.presenter.PushWelcomePresenter;

/**
 * The welcome wizard's page that asks whether the user wants breaking news notifications.
 * The answer is recorded when the wizard completes (or is cancelled).
 */
public class WarmWelcomePushFragment extends Fragment {

    private PushWelcomePresenter presenter;
    private SwitchCompat pushSwitch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment instance, including one recreated by the system, gets a fresh
        // presenter.
        presenter = new PushWelcomePresenter(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ww_push_layout, container, false);
        pushSwitch = (SwitchCompat) v.findViewById(R.id.push_switch);
        // Set before the listener is installed, so this initial state is not sent to the
        // presenter.
        pushSwitch.setChecked(true);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.setPushEnabled(isChecked);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a WarmWelcomeActivity, otherwise the cast throws ClassCastException.
        // The presenter is registered again on every onActivityCreated call.
        WarmWelcomeActivity welcomeActivity = (WarmWelcomeActivity) getActivity();
        welcomeActivity.addOnWizardCompleteListenter(presenter);
        presenter.attachView();
    }
}
