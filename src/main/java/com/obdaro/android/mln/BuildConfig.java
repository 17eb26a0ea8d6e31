package com.obdaro.android.mln;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.obdaro.android.mln.MLN_a23f597063d9c201d987ea1883964246";
  public static final String FLAVOR = "noToolNoReveal";
  public static final int VERSION_CODE = 4908025;
  public static final String VERSION_NAME = "v4.21.0.4";
  public static final String FLAVOR_reveal = "noReveal";
  public static final String FLAVOR_tools = "noTool";
  public static final String BUILD_TYPE = "release";
  public static final String APP_NAME = "NWCN";
  public static final Boolean TOOLED_MODE = Boolean.parseBoolean("false");
  public static final String MARKETPLACE_ID = "1";
  public static final String APP_ID = "1479";
  public static final Double DEFAULT_LATITUDE = 47.620247D;
  public static final Double DEFAULT_LONGITUDE = -122.350685D;
  public static final String BUILD_DATE = "November 28 2016";
  public static final String DEBUG_SENTRY_DSN = "";
  public static final Boolean HAS_CUSTOM_PUSH_SOUND = Boolean.parseBoolean("false");
  public static final Boolean TEST_MODE = Boolean.parseBoolean("false");
  public static final String APP_SHARE_LOCATION = "https://play.google.com/store/apps/details?id=com.obdaro.android.mln.MLN_a23f597063d9c201d987ea1883964246";
}
