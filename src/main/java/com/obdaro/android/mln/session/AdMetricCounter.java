package com.obdaro.android.mln.session;

public interface AdMetricCounter {

    /**
     * Get the number of times that banner ads have been refreshed
     * @return The number of times banner ads have been refreshed
     */
    int getBannerAdRotations();
}
