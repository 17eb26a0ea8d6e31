package com.obdaro.android.common;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;
import org.joda.time.tz.ZoneInfoProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * Joda-Time zone provider (set through the "org.joda.time.DateTimeZone.Provider" system property).
 * Joda's default provider reads all zone files up front; this one reads Joda's compiled zone data
 * lazily, one zone at a time, and caches it. When that data is unavailable it falls back to the
 * platform's {@link TimeZone} (current offset only).
 */
public class FastDateTimeZoneProvider implements Provider {
	private static final String TAG = FastDateTimeZoneProvider.class.getSimpleName();
	private static final String ZONE_DATA_PATH = "org/joda/time/tz/data";

	private final ConcurrentHashMap<String, DateTimeZone> cache = new ConcurrentHashMap<>();
	private volatile Provider zoneData;
	private volatile boolean zoneDataFailed;

	public FastDateTimeZoneProvider() {
	}

	@Override
	public DateTimeZone getZone(String id) {
		if (id == null) {
			return null;
		}
		if ("UTC".equals(id)) {
			return DateTimeZone.UTC;
		}
		DateTimeZone zone = cache.get(id);
		if (zone == null) {
			zone = loadZone(id);
			if (zone != null) {
				cache.putIfAbsent(id, zone);
			}
		}
		return zone;
	}

	@Override
	public Set<String> getAvailableIDs() {
		final Provider provider = getZoneData();
		if (provider != null) {
			return provider.getAvailableIDs();
		}
		final Set<String> ids = new HashSet<>();
		Collections.addAll(ids, TimeZone.getAvailableIDs());
		ids.add("UTC");
		return ids;
	}

	private DateTimeZone loadZone(String id) {
		final Provider provider = getZoneData();
		if (provider != null) {
			return provider.getZone(id);
		}
		final TimeZone timeZone = TimeZone.getTimeZone(id);
		if (!id.equals(timeZone.getID())) {
			return null;
		}
		int offset = timeZone.getRawOffset();
		if (timeZone.inDaylightTime(new Date())) {
			offset += timeZone.getDSTSavings();
		}
		return DateTimeZone.forOffsetMillis(offset);
	}

	private Provider getZoneData() {
		if (zoneData == null && !zoneDataFailed) {
			synchronized (this) {
				if (zoneData == null && !zoneDataFailed) {
					try {
						zoneData = new ZoneInfoProvider(ZONE_DATA_PATH);
					} catch (IOException | RuntimeException e) {
						zoneDataFailed = true;
						Timber.w(e, "%s: Joda zone data unavailable, using platform zones", TAG);
					}
				}
			}
		}
		return zoneData;
	}
}
