package com.obdaro.android;

public class Constants {

    public static final String USER_AGENT_FOR_ADS = "LocalNewsApp/4";

    public static final String WEBVIEW_BLANK_URL="about:blank";

    public static final String WEBSERVICE_VERSION = "4";

    public static final String FRONTPAGE_CAT_ID = "0";
    public static final String FRONTPAGE_CAT_NAME = "Front Page";
    public static final String FRONTPAGE_SUBCAT_ID = "0";
    public static final String FRONTPAGE_SUBCAT_NAME = "Front Page";

    public static final String APP_OPEN_CAT_ID = "0";
    public static final String APP_OPEN_CAT_NAME = "App Open";
    public static final String APP_OPEN_SUBCAT_ID = "0";
    public static final String APP_OPEN_SUBCAT_NAME = "App Open";

    public static final String DEFAULT_SUPPORT_EMAIL = "help@support.example";

    /** Number of milliseconds after which a saved alert is too old. */
    public static final long ALERT_MAX_AGE_MSEC = 2 * 60 * 60 * 1000;

    /** Number of milliseconds after which a saved badge count is too old. */
    public static final long BADGE_MAX_AGE_MSEC = 24 * 60 * 60 * 1000;
}
