/*
 * Holds the placeholder strings and fixed values shared by code that fills in web-service
 * requests; each underscore-wrapped constant is a token to be replaced by a real value, while the
 * others are literal values.
 */
package com.obdaro.android.mln.web;

/**
 * Constants used for substitution. Other {@code _TOKEN_} 's may be discovered for other files like
 * the {@code ads.html} file
 */

public interface WebServiceTokens {

  String RUN_ID_TOKEN           = "_RUN_ID_";
  /**
   * Not underscore-wrapped, so this is a literal argument name rather than a placeholder to
   * replace.
   */
  String UNITS_ARG              = "units";
  String SUBCATEGORY_ID_TOKEN   = "_SUBCATEGORY_ID_";
  String WS_VERSION_TOKEN       = "_WS_VERSION_";
  String DEFAULT_LAT_LNG        = "-999";
  String DEFAULT_POSTAL_CODE_TOKEN = "_DEFAULT_POSTAL_CODE_";
  String POSTAL_CODE_TOKEN      = "_POSTAL_CODE_";
  String LATITUDE_TOKEN         = "_LATITUDE_";
  String LONGITUDE_TOKEN        = "_LONGITUDE_";
  String DEVICE_UUID_TOKEN      = "_DEVICE_UUID_";
  String DEVICE_DESC_TOKEN      = "_DEVICE_DESC_";
  String DEVICE_VERSION_TOKEN   = "_DEVICE_VERSION_";
  String APP_VERSION_TOKEN      = "_APP_VERSION_";

  String AD_ID_TOKEN            = "_AD_ID_";
  String AD_TYPE_ID_TOKEN       = "_AD_TYPE_ID_";
  String AD_NETWORK_ID_TOKEN    = "_AD_NETWORK_ID_";
  String DEVICE_TYPE_ID_TOKEN   = "_DEVICE_TYPE_ID_";
  String CLICK_TYPE_ID_TOKEN    = "_CLICK_TYPE_ID_";
  String TIMESTAMP_TOKEN        = "_TIMESTAMP_";
  String CATEGORY_ID_TOKEN		= "_CATEGORY_ID_";
  String ANDROID_PHONE_TYPE  = "1";

}
