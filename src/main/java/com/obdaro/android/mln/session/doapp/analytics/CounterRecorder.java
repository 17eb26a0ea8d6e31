/*
 * Counts article views, category opens, subcategory views and banner ad rotations during a
 * session, and exposes them through the metric-counter getters. onEvent matches each incoming
 * event against those four types and bumps one counter; any other event is ignored. startSession
 * zeroes all four after the base class has run its own start logic.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;

public class CounterRecorder extends BaseEventRecorder implements
        MLNMetricCounter, AdMetricCounter {

    /**
     * Protected, so subclasses read and write them directly. They are plain ints with no
     * synchronization.
     */
    protected int mBannerAdRotationCount = 0;
    protected int mArticleViewCount = 0;
    protected int mSubcategoryViewCount = 0;
    protected int mCategoryViewCount = 0;

    @Override
    public int getArticlesViewed() {
        return mArticleViewCount;
    }

    @Override
    public int getBannerAdRotations() {
        return mBannerAdRotationCount;
    }

    @Override
    public int getCategoriesVisited() {
        return mCategoryViewCount;
    }

    @Override
    public int getSubcategoriesVisited() {
        return mSubcategoryViewCount;
    }

    @Override
    public void onEvent(Event e) {
        // The checks run in order and stop at the first match, so an event that is an instance of
        // more than one listed type raises only the first matching counter. For example, an event
        // that is both an ArticleViewEvent and a CategoryOpenEvent counts as an article view only.
        if (e instanceof ArticleViewEvent) {
            mArticleViewCount++;
        } else if (e instanceof CategoryOpenEvent) {
            mCategoryViewCount++;
        } else if (e instanceof SubcategoryViewEvent) {
            mSubcategoryViewCount++;
        } else if (e instanceof BannerAdRotationEvent) {
            mBannerAdRotationCount++;
        }
    }

    @Override
    public void startSession(Context context, String appName,
                             String appVersion, ReadableSessionInfo session) {
        // Resetting after super means every session starts from zero counts, whatever the previous
        // session left.
        super.startSession(context, appName, appVersion, session);
        mArticleViewCount = 0;
        mSubcategoryViewCount = 0;
        mCategoryViewCount = 0;
        mBannerAdRotationCount = 0;
    }
}
