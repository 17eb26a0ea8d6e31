/*
 * Turns a parsed page signal into an analytics event. The result is absent when the signal is not
 * an MLN signal, or when its category or action is missing or empty.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Map;

/**
 * An analytics event sent by a page.
 * Example Signal: mln://local/event?category=Video&action=Play&label=Council%20meeting
 * The category and action are required, the label is optional.
 */
public class AppEventSignal {

  private static final String CATEGORY_KEY = "category";
  private static final String ACTION_KEY = "action";
  private static final String LABEL_KEY = "label";

  private final String eventCategory;
  private final String eventAction;
  private final String eventLabel;

  public static Optional<AppEventSignal> create(PreSignal preSignal) {
    AppEventSignal result = null;
    if (preSignal.isMLNSignal()) {
      Map<String, String> params = preSignal.getParameters();
      String category = params.get(CATEGORY_KEY);
      String action = params.get(ACTION_KEY);
      // Both values are required: a category of Video with no action gives absent, and an empty
      // value counts as missing.
      if (!Strings.isNullOrEmpty(category) && !Strings.isNullOrEmpty(action)) {
        // A missing label becomes an empty string, so getEventLabel never returns null.
        result = new AppEventSignal(category, action, Strings.nullToEmpty(params.get(LABEL_KEY)));
      }
    }
    return Optional.fromNullable(result);
  }

  private AppEventSignal(String category, String action, String label) {
    this.eventCategory = category;
    this.eventAction = action;
    this.eventLabel = label;
  }

  public String getEventCategory() {
    return eventCategory;
  }

  public String getEventAction() {
    return eventAction;
  }

  public String getEventLabel() {
    return eventLabel;
  }
}
