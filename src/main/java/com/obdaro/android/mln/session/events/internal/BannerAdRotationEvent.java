/*
 * Records one banner ad rotation as a timestamped event holding the ad network name and whether
 * the rotation succeeded; only the name has a getter, while toString prints name, success flag and
 * the inherited timestamp.
 */
package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.google.common.base.MoreObjects;

public class BannerAdRotationEvent extends BaseEvent {
    private boolean mSuccess;
    private String mName;

    public BannerAdRotationEvent(long timestamp, String name, boolean success) {
        super(timestamp);
        mSuccess = success;
        mName = name;
    }

    public String getBannerNetworkName() {
        return mName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("network", mName)
                .add("success", mSuccess)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
