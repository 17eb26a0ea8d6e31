/*
 * Keeps an in-memory debug log of a session. Activity pauses and resumes, analytics events and
 * screens, crashes, and session start and end each become a timestamped entry, and events and
 * screens are also tallied by key. At endSession the log and both tallies, sorted by descending
 * count, are serialized with Gson and posted through GistUtils. On success, an ACTION_SEND intent
 * carrying the returned link is started. No method here clears the entry list or the tallies, so
 * each summary also holds what earlier sessions recorded.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.GistUtils;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.time.Clock;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class DebugEventRecorder extends BaseEventRecorder {

	public static final String EVENT_TYPE_ACTIVITY_RESUME = "onActivityResumed";
	public static final String EVENT_TYPE_ACTIVITY_PAUSE = "onActivityPaused";
	public static final String EVENT_TYPE_SCREEN = "screen";
	public static final String EVENT_TYPE_EVENT = "event";
	/**
	 * Formats each entry's time to milliseconds, including the zone offset.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormat
			.forPattern("YYYY-MM-dd HH:mm:ss.SSS Z");

	/**
	 * One log line: the formatted time, a type tag (one of the EVENT_TYPE_* values, sessionStart
	 * or sessionEnd) and a free-text payload. Gson writes these fields into the posted summary.
	 */
	public class EventEntry {
		public EventEntry(String time, String type, String data) {
			this.time = time;
			this.type = type;
			this.data = data;
		}

		public String time;
		public String type;
		public String data;
	}

	/**
	 * Append-only log whose times come from the injected Clock rather than the system clock.
	 */
	private List<EventEntry> entries = Lists.newArrayList();
	/**
	 * Event tallies are keyed by "Category=X,Action=Y" with the label left out; screen tallies are
	 * keyed by screen name.
	 */
	private Map<String, Integer> eventCounts = Maps.newHashMap();
	private Map<String, Integer> screenCounts = Maps.newHashMap();
	private Clock clock;
	private Subscription endSessionSubscription;

	public DebugEventRecorder(Clock clock) {
		this.clock = clock;
	}

	private void addEntry(String type, String data) {
		entries.add(new EventEntry(FORMATTER.print(clock.now()), type, data));
	}

	/**
	 * Records a crash as a plain event entry. It does not go through recordEvent, so it is not
	 * added to the event tally.
	 */
	public void onCrash() {
		Timber.d("%s: %s", EVENT_TYPE_EVENT, "Application Crashed");
		addEntry(EVENT_TYPE_EVENT, "Application Crashed");
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Timber.d("%s: %s", EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass());
		addEntry(EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass()
				.getSimpleName());

	}

	@Override
	public void onActivityResumed(Activity activity) {
		Timber.d("%s: %s", EVENT_TYPE_ACTIVITY_RESUME, activity.getClass());
		addEntry(EVENT_TYPE_ACTIVITY_RESUME, activity.getClass()
				.getSimpleName());
	}

	@Override
	public void onEvent(Event e) {
		// The two checks are independent ifs, so an event that is both a GoogleAnalyticsEvent and
		// a GoogleAnalyticsScreen is logged and tallied under both.
		if (e instanceof GoogleAnalyticsEvent) {
			final GoogleAnalyticsEvent event = (GoogleAnalyticsEvent) e;
			String eCat = event.getEventCategory();
			String eAction = event.getEventAction();
			String eLabel = event.getEventLabel();
			event.getEventValue();
			recordEvent(eCat, eAction, eLabel);
		}
		if (e instanceof GoogleAnalyticsScreen) {
			final GoogleAnalyticsScreen screenChange = (GoogleAnalyticsScreen) e;
			String screenName = screenChange.getScreenName();
			recordScreenChange(screenName);
		}

	}

	private void recordScreenChange(String screenName) {
		Timber.d("onScreenChange: " + screenName);
		addEntry(EVENT_TYPE_SCREEN, screenName);
		// The first sighting stores 1 and each later one adds one; for example, a third visit to
		// the same screen stores 3.
		Integer screenCount = screenCounts.get(screenName);
		if (screenCount == null) {
			screenCount = 1;
		} else {
			screenCount++;
		}
		screenCounts.put(screenName, screenCount);

	}

	private void recordEvent(String eCat, String eAction, String eLabel) {
		Timber.d("onEvent: Category=" + eCat + ",Action=" + eAction + ",Label="
				+ eLabel);
		addEntry(EVENT_TYPE_EVENT, "Category=" + eCat + ",Action=" + eAction
				+ ",Label=" + eLabel);
		// The count key leaves out the label. Events that differ only in label share one tally,
		// while each still gets its own log entry with the label.
		Integer eventCount = eventCounts.get("Category=" + eCat + ",Action="
				+ eAction);
		if (eventCount == null) {
			eventCount = 1;
		} else {
			eventCount++;
		}
		eventCounts.put("Category=" + eCat + ",Action=" + eAction, eventCount);

	}

	@Override
	public void endSession(final Context context, ReadableSessionInfo session) {
		// Cancels any gist upload still pending from an earlier endSession, so only the latest
		// summary's callbacks run.
		if (endSessionSubscription != null) {
			endSessionSubscription.unsubscribe();
		}
		Timber.d("endSession %s", session.getSessionId());
		addEntry("sessionEnd",
				"Session " + session.getSessionId() + " @"
						+ Long.toString(clock.timestamp()));

		final String sessionId = session.getSessionId();
		Summary summary = new Summary();
		// The summary holds a reference to the live list, not a copy. The JSON built below
		// therefore contains everything logged so far, including the sessionEnd entry just added.
		summary.events = entries;
		// Orders keys by count descending, then alphabetically. The tie-break matters: TreeMap
		// treats keys its comparator calls equal as the same key, so without it, keys with equal
		// counts would collapse into one. For example, counts {b=2, a=2, c=5} are ordered c, a, b.
		Ordering<String> eventValueComparator = Ordering.natural().reverse()
				.onResultOf(Functions.forMap(eventCounts))
				.compound(Ordering.natural());
		summary.eventSummary = new TreeMap<String, Integer>(
				eventValueComparator);
		summary.eventSummary.putAll(eventCounts);

		Ordering<String> screenValueComparator = Ordering.natural().reverse()
				.onResultOf(Functions.forMap(screenCounts))
				.compound(Ordering.natural());
		summary.screenSummary = new TreeMap<String, Integer>(
				screenValueComparator);
		summary.screenSummary.putAll(screenCounts);
		// postGist returns an Rx observable. The success callback gets a string that is passed on
		// as the gist link in the email, and a failure is only logged.
		endSessionSubscription = GistUtils
				.postGist("Session " + sessionId, sessionId + ".json",
						DataUtils.gson().toJson(summary))
				.subscribe(new Action1<String>() {
					@Override
					public void call(String s) {
						emailPostedSessionGist(context, sessionId, s);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						Timber.e(throwable, "Failed to post MLNSession gist");
					}
				});

	}

	/**
	 * Starts a plain-text ACTION_SEND intent with a subject naming the session and fixed
	 * recipients. The body holds the app id, version, build number, phone model and the gist link.
	 */
	private void emailPostedSessionGist(Context context, String sessionId,
			String gist) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gist for Session "
				+ sessionId);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug-one@mail.example",
				"debug-two@mail.example"});
		CharSequence text = String.format(
				"AppId: %s, Version: %s, Build #%s, Phone: %s\n\nGist URL: %s",
				MobileLocalNews.getAppId(), "v4.21.0.4",
				Integer.valueOf(4908025), MobileLocalNews.getPhoneModel(), gist);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(sendIntent
		);
	}

	@Override
	public void startSession(Context context, String appName,
			String appVersion, ReadableSessionInfo session) {
		super.startSession(context, appName, appVersion, session);
		Timber.d("startSession for %s - %s : start session %s at %s", appName,
				appVersion, session.getSessionId(), session.getStartDate());
		// Besides the formatted entry time, the start marker carries the clock's raw timestamp,
		// matching the sessionEnd marker.
		addEntry("sessionStart",
				"Session " + session.getSessionId() + " @"
						+ Long.toString(clock.timestamp()));
	}

	private class Summary {
		public List<EventEntry> events;
		public Map<String, Integer> eventSummary;
		public Map<String, Integer> screenSummary;
	}

	/**
	 * Returns an immutable copy, so callers can iterate over it while recording continues.
	 */
	public Iterable<EventEntry> getEntries() {
		return ImmutableList.copyOf(entries);
	}
}
