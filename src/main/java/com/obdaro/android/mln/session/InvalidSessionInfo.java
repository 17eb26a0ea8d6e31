/*
 * Represents a session that is not valid with one shared SessionInfo whose getters return fixed
 * values: a constant id, zero duration, the UTC epoch as start and end, and INVALID_LAT_LNG
 * coordinates. Its setters do nothing, so its state never changes.
 */
package com.obdaro.android.mln.session;

import com.obdaro.time.Clock;
import com.obdaro.time.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class InvalidSessionInfo extends SessionInfo {
	private static final String INVALID_SESSION_ID = "InvalidSessionId";
	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final InvalidSessionInfo instance = new InvalidSessionInfo();

	private InvalidSessionInfo(){

    }

	public static InvalidSessionInfo getInstance(){
		return instance;
	}

	@Override
	public String getSessionId() {
		return INVALID_SESSION_ID;
	}

	@Override
	public Duration getDuration() {
		return Duration.millis(0);
	}

	@Override
	public DateTime getStartDate() {
		return TimeUtils.millisToUtcDateTime(0);
	}

	@Override
	public SessionInfo getLastSession() {
		return this;
	}

	@Override
	public double getLongitude() {
		return INVALID_LAT_LNG;
	}

	@Override
	public double getLatitude() {
		return INVALID_LAT_LNG;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	void setLongitude(double longitude) {

	}

	@Override
	void setLatitude(double latitude) {

	}

	@Override
	void updateEndTime(Clock clock) {

	}

	@Override
	void setLastSession(SessionInfo lastSession) {

	}

	@Override
	void close() {

	}

	@Override
	public DateTime getEndDate() {
        return TimeUtils.millisToUtcDateTime(0);
	}
}
