/*
 * Key names for the advice maps passed to ad requests; adapters read CATEGORY_ID and
 * SUBCATEGORY_ID, and the subcategory is stored under "feedId".
 */
package com.obdaro.android.mln.ads.adapters;

public interface MLNAdvice {
    public static final String CATEGORY_ID         = "catId";
    public static final String SUBCATEGORY_ID      = "feedId";
    public static final String DEFAULT_TAG         = "default";
    public static final String CATEGORY_NAME       = "catName";
    public static final String SUBCATEGORY_NAME    = "subcatName";
    public static final String CONTENT_URL_TAG     = "contentUrl";
}
