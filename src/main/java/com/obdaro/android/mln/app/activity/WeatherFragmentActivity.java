package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.fragment.WeatherRadarFragment;
import com.obdaro.android.mln.app.presenter.WeatherPresenter;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.google.common.base.Optional;

public class WeatherFragmentActivity extends AdExpirableActivity implements WeatherPresenter.View {

    private final WeatherPresenter mWeatherPresenter;
    private static final String EPHEMERAL_CAT_ID = "-1";
    private static final String EPHEMERAL_SUBCAT_ID = "-1";
    private static final String EPHEMERAL_SUBCAT_NAME = "NON_NAV_WX_SUBCAT";
    private static final String EPHEMERAL_CAT_NAME = "NON_NAV_WX_CAT";

    public WeatherFragmentActivity(){
        mWeatherPresenter = new WeatherPresenter();
    }

    public static Intent newIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, WeatherFragmentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    @Nullable
    @Override
    public String getCategoryName() {
        return EPHEMERAL_CAT_NAME;
    }

    @Nullable
    @Override
    public String getSubcategoryName() {
        return EPHEMERAL_SUBCAT_NAME;
    }

    @Override
    public String getCategoryId() {
        return EPHEMERAL_CAT_ID;
    }

    @Override
    public String getSubcategoryId() {
        return EPHEMERAL_SUBCAT_ID;
    }

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(AdConfiguration adConfiguration) {
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.wx_fragment_activity_layout);
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (!isExpiring()) {
                mWeatherPresenter.attachView(this);
                mWeatherPresenter.loadTargetUri(getIntent().getData());
            }
        }
    }

    @Override
    public void showRadar(String startRadarStationCode) {
        WeatherRadarFragment fragment = WeatherRadarFragment.newInstance(Optional.fromNullable(startRadarStationCode));
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        setTitle(getString(R.string.wx_current_radar));
    }

    @Override
    public void showForecast(String forecastStationCode) {
        WeatherForecastFragment fragment = WeatherForecastFragment.newInstance(Optional.fromNullable(forecastStationCode));
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        setTitle(getString(R.string.wx_current_conditions));
    }

    @Override
    public void showError(String errorMessage) {
        Toast.makeText(this, "showError("+errorMessage+")", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWeatherPresenter.detachView();
    }
}
