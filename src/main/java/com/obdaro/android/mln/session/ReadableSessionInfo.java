package com.obdaro.android.mln.session;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 *  ReadableSessionInfo provides read only access to the SessionInfo data model
 */
public interface ReadableSessionInfo {

  Duration getDuration();

  DateTime getEndDate();

  /**
   * Finds the session to the point where the existing session started
   */
  ReadableSessionInfo getLastSession();

  double getLatitude();

  double getLongitude();

  String getSessionId();

  DateTime getStartDate();

  boolean isClosed();
}
