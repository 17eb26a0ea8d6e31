/*
 * Reads the target url from an MLN signal's parameters. create gives absent when the signal is not
 * an MLN signal or the url is missing or empty, so a created instance never has an empty url.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Asks the web view to load another page in place.
 * Example Signal: mln://local/nav?url=http%3A%2F%2Fexample.com%2Fpage.html
 */
public class NavigationSignal {

  private static final String URL_KEY = "url";

  private final String targetUrl;

  public static Optional<NavigationSignal> create(PreSignal preSignal) {
    NavigationSignal result = null;
    if (preSignal.isMLNSignal()) {
      String url = preSignal.getParameters().get(URL_KEY);
      if (!Strings.isNullOrEmpty(url)) {
        result = new NavigationSignal(url);
      }
    }
    return Optional.fromNullable(result);
  }

  private NavigationSignal(String targetUrl) {
    this.targetUrl = targetUrl;
  }

  public String getTargetUrl() {
    return targetUrl;
  }
}
