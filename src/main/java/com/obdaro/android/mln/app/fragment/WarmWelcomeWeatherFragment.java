/*
 * Runs the weather step of the welcome wizard, where the user switches weather alerts on or off
 * and picks the location they apply to. onCreate builds a presenter from the weather module's
 * state and manager, plus a search adapter over channel discovery, and starts a lookup near the
 * detected location whose results become the adapter's default channels. The layout swaps between
 * the main container and a search container through setSearchMode, and choosing a search result
 * leaves search mode and hands that channel to the presenter. The presenter is attached in
 * onResume, detached in onPause and registered with the host activity as a wizard-complete
 * listener.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherAlertPresenter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WarmWelcomeWeatherFragment extends Fragment
        implements WeatherAlertPresenter.WelcomeView, WeatherSearchCompleteView.OnBackListener,
        AdapterView.OnItemClickListener {

    /**
     * Created in onCreate, so it already exists when onActivityCreated registers it with the
     * activity and when onResume attaches this view.
     */
    private WeatherAlertPresenter presenter;
    /**
     * Built in onCreate, before any view exists, so the lookup callback can fill it; onCreateView
     * later gives it to the search view.
     */
    private WeatherSearchAdapter searchAdapter;
    /**
     * Kept so onDestroy can cancel the lookup and stop it writing into the adapter after the
     * fragment is gone.
     */
    private Subscription localChannelLookupSub;

    /**
     * These view fields are assigned in onCreateView and stay null before it runs.
     */
    ViewGroup searchContainer;
    ViewGroup container;
    SwitchCompat alertSwitch;
    AppCompatButton alertButton;
    WeatherSearchCompleteView searchView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherModule module = MobileLocalNews.getWeatherModule();
        final WeatherChannelDiscovery discovery = module.getDiscovery();
        presenter = new WeatherAlertPresenter(module.getState(), module.getManager());
        searchAdapter = new WeatherSearchAdapter(discovery);
        Location location = MobileLocalNews.getDetectedLocation();
        // toList gathers every channel the geo lookup emits into one list, so the defaults are set
        // once, when the lookup completes; observeOn moves that delivery to the main thread
        // because the adapter backs a UI widget.
        localChannelLookupSub = discovery
                .lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<WeatherContentChannel>>() {
            @Override
            public void call(List<WeatherContentChannel> weatherContentChannels) {
                searchAdapter.setDefaultChannels(weatherContentChannels);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(localChannelLookupSub != null) localChannelLookupSub.unsubscribe();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_ww_weather_layout, root, false);
        container = (ViewGroup) v.findViewById(R.id.welcome_container);
        alertSwitch = (SwitchCompat) v.findViewById(R.id.weather_switch);
        alertButton = (AppCompatButton) v.findViewById(R.id.alert_location_button);
        searchContainer = (ViewGroup) v.findViewById(R.id.search_container);
        searchView = (WeatherSearchCompleteView) v.findViewById(R.id.search_view);
        searchView.setAdapter(searchAdapter);
        searchView.setOnBackListener(this);
        searchView.setOnItemClickListener(this);
        // getDimension returns a float pixel size, and the cast drops its fraction.
        searchView.setDropDownVerticalOffset( (int) getResources().getDimension(R.dimen.small_margin) );
        v.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
            }
        });
        alertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlertSwitchClick();
            }
        });
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationButtonClick();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is a WarmWelcomeActivity and throws ClassCastException under
        // any other activity.
        WarmWelcomeActivity welcomeActivity = (WarmWelcomeActivity) getActivity();
        welcomeActivity.addOnWizardCompleteListenter(presenter);
    }

    private void onAlertSwitchClick(){
        // By the time the click listener runs, the switch has already toggled, so isChecked gives
        // the new value.
        presenter.setAlertEnabled(alertSwitch.isChecked());
    }

    private void onLocationButtonClick(){
        setSearchMode(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching here and detaching in onPause limits the presenter's calls to setAlertChecked,
        // setAlertEnabled and setLocationName to the time the views are on screen.
        presenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.detatchView();
    }

    @Override
    public void setAlertChecked(boolean checked) {
        alertSwitch.setChecked(checked);
    }

    @Override
    public void setAlertEnabled(boolean enabled) {
        alertSwitch.setEnabled(enabled);
    }

    @Override
    public void setLocationName(String locationName) {
        alertButton.setText(locationName);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if( searchContainer.getVisibility() == View.VISIBLE){
            setSearchMode(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Search mode is closed first, and the clicked row is then read from the adapter, which
        // must hold WeatherContentChannel items for the cast to succeed.
        setSearchMode(false);
        presenter.setLocation((WeatherContentChannel) searchAdapter.getItem(position));
    }

    /**
     * Exactly one of the two containers is visible at a time: enabled shows search and hides the
     * main content, and disabled does the reverse.
     */
    private void setSearchMode(boolean enabled){
        container.setVisibility(enabled ? View.GONE : View.VISIBLE);
        searchContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(enabled){
            // Clears any earlier query before opening the drop-down and focusing the field, so the
            // keyboard requested next types into it.
            searchView.setText("");
            searchView.invalidate();
            searchView.showDropDown();
            searchView.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        else {
            searchView.dismissDropDown();
            // Hiding uses the search view's window token, since that view held focus while
            // searching.
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }
}
