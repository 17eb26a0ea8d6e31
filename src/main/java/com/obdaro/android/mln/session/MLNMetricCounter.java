package com.obdaro.android.mln.session;

/**
 * Counts what the user looked at during a session.
 */
public interface MLNMetricCounter {

    int getArticlesViewed();

    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
