/*
 * Turns an ad signal's parameter map into one of three typed signals, chosen by the value of its
 * "type" parameter. The factory checks ready first, then shown, then clicked. Because all three
 * read the same key, at most one can match. Any other value, or no type at all, yields an absent
 * result. Only the ready variant carries extra data: the min and max parameters.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class AdSignal {

  // Example Signal:
  // mln://ad?openWith=previousReplace&type=ready&originId=36570&min=1&max=999
  // mln://ad?originId=36570&type=clicked
  // mln://ad?originId=36570&type=shown

  private static final String TYPE_KEY = "type";
  private static final String TYPE_SHOWN_VALUE = "shown";
  private static final String TYPE_CLICKED_VALUE = "clicked";
  private static final String TYPE_READY_VALUE = "ready";
  private static final String TYPE_READY_MIN_VALUE = "min";
  private static final String TYPE_READY_MAX_VALUE = "max";

  /**
   * Returns absent, not null, when the type is missing or unrecognised, so callers can branch on
   * isPresent().
   */
  public static Optional<AdSignal> create(PreSignal signal) {
    AdSignal rtnSignal = null;
    if (isReadyMatch(signal)) {
      rtnSignal = new ReadyAdSignal(signal);
    } else if (isShownMatch (signal)) {
      rtnSignal = new ShownAdSignal();
    } else if (isClickedMatch (signal)) {
      rtnSignal = new ClickedAdSignal();
    }
    return Optional.fromNullable(rtnSignal);
  }

  public static boolean isReadyMatch (PreSignal preSignal) {
    // Calling equals on the constant means a missing type parameter (null from the map) just gives
    // false rather than throwing.
    if (TYPE_READY_VALUE.equals(preSignal.getParameters().get(TYPE_KEY))) {
      return true;
    }
    return false;
  }

  public static boolean isShownMatch (PreSignal preSignal) {
    if (TYPE_SHOWN_VALUE.equals(preSignal.getParameters().get(TYPE_KEY))) {
      return true;
    }
    return false;
  }

  public static boolean isClickedMatch (PreSignal preSignal) {
    if (TYPE_CLICKED_VALUE.equals(preSignal.getParameters().get(TYPE_KEY))) {
      return true;
    }
    return false;
  }

  public static class ReadyAdSignal extends AdSignal {
    String min;
    String max;
    public ReadyAdSignal (PreSignal preSignal) {
      // Missing bounds fall back to "1" and "999"; for example, type=ready&min=5 gives min "5" and
      // max "999". The values stay strings and are not checked to be numbers.
      min = MoreObjects.firstNonNull(preSignal.getParameters().get(TYPE_READY_MIN_VALUE), "1");
      max = MoreObjects.firstNonNull(preSignal.getParameters().get(TYPE_READY_MAX_VALUE), "999");
    }
    public String getMax() {
      return max;
    }
    public String getMin() {
      return min;
    }
  }

  public static class ShownAdSignal extends AdSignal {
  }

  public static class ClickedAdSignal extends AdSignal {
  }
}
