package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

/**
 * Sent by a page once it has laid out its content.
 * Example Signal: mln://local/event?type=ready
 */
public class PageReadySignal {

  private static final String TYPE_KEY = "type";
  private static final String TYPE_READY_VALUE = "ready";

  public static Optional<PageReadySignal> create(PreSignal preSignal) {
    PageReadySignal result = null;
    if (preSignal.isMLNSignal() && TYPE_READY_VALUE.equals(preSignal.getParameters().get(TYPE_KEY))) {
      result = new PageReadySignal();
    }
    return Optional.fromNullable(result);
  }

  private PageReadySignal() {
  }
}
