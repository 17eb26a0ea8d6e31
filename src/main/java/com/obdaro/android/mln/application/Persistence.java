/*
 * Static helpers that read and write single values in a SharedPreferences supplied by the caller,
 * each under a key prefixed with the class's simple name. Writes go through Editor.apply(), which
 * updates the in-memory values at once and saves them to disk in the background, so a read right
 * after a write sees the new value. Reads return a fixed default when a key is absent. Some keys
 * are built per item from String.format templates, one per subcategory and one per PushType, and
 * the matching get, set and clear methods must format them the same way.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence {
    /**
     * Every key below starts with this simple name, so renaming the class changes all keys and
     * values saved earlier stop being found.
     */
    public static final String TAG = Persistence.class.getSimpleName();
    public static final String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";
    public static final String REQUESTED_APP_REVIEW = TAG + ".REQUESTED_APP_REVIEW";
    public static final String ARTICLE_FONT_SIZE_INDEX = TAG + ".ARTICLE_FONT_SIZE_INDEX";
    public static final String GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";
    public static final String GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";
    public static final String USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";
    public static final String USER_ID = TAG + ".USER_ID";
    public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
    public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
    public static final String SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";
    /**
     * Formatted with a subcategory id: id 7 gives "Persistence .last-accessed-7".
     * clearContentLastAccessed formats it with no id to get the prefix shared by all such keys.
     */
    public static final String SUBCATEGORY_LAST_ACCESSED = TAG + " .last-accessed-%s";
    public static final String USER_PROMPTED_FOR_WEATHER_PUSH
            = TAG + ".USER_PROMPTED_FOR_WEATHER_PUSH";
    public static final String DEFERRED_UNREGISTER_PUSH = TAG + ".DEFERRED_UNREGISTER_PUSH";
    public static final String SHOULD_UNREGISTER_OLD_GCM_TOKEN
            = TAG + ".SHOULD_UNREGISTER_OLD_GCM_TOKEN";
    public static final String LAST_HANDLED_PUSH_UUID = TAG + ".LAST_HANDLED_PUSH_UUID";
    /**
     * Formatted with a PushType's toString, giving one stored JSON list of titles per push type.
     */
    public static final String UNREAD_PUSH_KEY_FORMAT = TAG + ".UNREAD_PUSH_TYPE-%s";
    public static final String LAST_PUSH_SOUND = TAG + ".LAST_PUSH_SOUND";

    public static int getAppOpenCount(SharedPreferences preferences) {
        return preferences.getInt(APP_OPEN_COUNT, 0);
    }

    /**
     * A stored count of 4 becomes 5; with nothing stored the read gives 0, so the first call
     * stores 1.
     */
    public static void incrementAppOpenCount(SharedPreferences preferences) {
        int current = getAppOpenCount(preferences);
        preferences.edit()
                .putInt(APP_OPEN_COUNT, current + 1)
                .apply();
    }

    public static boolean wasReviewRequested(SharedPreferences preferences) {
        return preferences.getBoolean(REQUESTED_APP_REVIEW, false);
    }

    public static void setReviewRequested(SharedPreferences preferences, boolean b) {
        preferences.edit()
                .putBoolean(REQUESTED_APP_REVIEW, b)
                .apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences preferences) {
        return preferences.getInt(ARTICLE_FONT_SIZE_INDEX, 0);
    }

    public static void setArticleFontSizeIndex(SharedPreferences preferences, int fontIndex) {
        preferences.edit()
                .putInt(ARTICLE_FONT_SIZE_INDEX, fontIndex)
                .apply();
    }

    public static String getPushRegistrationId(SharedPreferences preferences) {
        return preferences
                .getString(GCM_PUSH_REG_ID, null);
    }

    /**
     * Returns -1 when no registration time is stored, for example after clearPushRegistration.
     */
    public static long getPushRegisgtrationTime(SharedPreferences preferences) {
        return preferences.getLong(GCM_PUSH_REG_TIME, -1);
    }

    /**
     * The id and the time go through one editor and one apply, so they are saved together.
     */
    public static void setPushRegistration(
            SharedPreferences preferences,
            String id,
            long timestamp) {
        preferences.edit()
                .putString(GCM_PUSH_REG_ID, id)
                .putLong(GCM_PUSH_REG_TIME, timestamp)
                .apply();
    }

    public static void clearPushRegistration(SharedPreferences preferences) {
        preferences.edit()
                .remove(GCM_PUSH_REG_ID)
                .remove(GCM_PUSH_REG_TIME)
                .apply();

    }

    /**
     * An absent key also yields 3, and a stored 7 is returned as 3 while the stored value stays 7.
     */
    public static int getUserOptInStatus(SharedPreferences preferences) {
        // Known statuses are 1 and 2; anything else is treated as 3 (unknown)
        int status = preferences.getInt(USER_PUSH_OPTED_IN, 3);
        switch (status) {
            case 1:
            case 2:
            case 3:
                return status;
        }
        return 3;
    }

    /**
     * Stores the status without checking it; getUserOptInStatus maps any other value to 3 when
     * reading.
     */
    public static void setUserOptInStatus(SharedPreferences preferences, int status) {
        preferences
                .edit()
                .putInt(USER_PUSH_OPTED_IN, status)
                .apply();
    }

    public static String getUserId(SharedPreferences preferences) {
        return preferences.getString(USER_ID, null);
    }

    public static void setUserId(SharedPreferences preferences, String userId) {
        preferences
                .edit()
                .putString(USER_ID, userId)
                .apply();
    }

    public static boolean shouldUseDeviceLocation(SharedPreferences preferences) {
        // Defaults to true, so the device location is used until this flag is set to false.
        return preferences.getBoolean(USE_DEVICE_LOCATION, true);
    }

    public static void setUseDeviceLocation(SharedPreferences preferences, boolean b) {
        preferences.edit()
                .putBoolean(USE_DEVICE_LOCATION, b)
                .apply();
    }

    /**
     * Absent when no override postal code is stored.
     */
    public static Optional<String> getOverridePostalCode(SharedPreferences preferences) {
        return Optional.fromNullable(preferences.getString(SETTING_OVERRIDE_PC, null));
    }

    public static void setContentLastAccessed(SharedPreferences preferences,
                                              String subcatId,
                                              long currentTimeInMillis) {
        // Subcategory id 12 with time 1000 stores 1000 under "Persistence .last-accessed-12".
        String key = String.format(SUBCATEGORY_LAST_ACCESSED, subcatId);
        preferences.edit()
                .putLong(key, currentTimeInMillis)
                .apply();
    }

    /**
     * Takes a snapshot of all keys, queues removal of each one that starts with the last-accessed
     * prefix on a single editor, then applies once; all other keys stay untouched.
     */
    public static void clearContentLastAccessed(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        final Map<String, ?> prefMap = preferences.getAll();
        final String lastAccessKeyPrefix = String.format(SUBCATEGORY_LAST_ACCESSED, "");
        for (String key : prefMap.keySet()) {
            if (key.startsWith(lastAccessKeyPrefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static long getContentLastAccessed(SharedPreferences preferences,
                                              String subcatId) {
        String key = String.format(SUBCATEGORY_LAST_ACCESSED, subcatId);
        // Returns 0 when no access time has been recorded for this subcategory.
        return preferences.getLong(key, 0);
    }

    public static boolean wasUserPromptedForWeather(SharedPreferences preferences) {
        return preferences.getBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, false);
    }

    public static void setUserPromptedForWeather(SharedPreferences preferences, boolean b) {
        preferences.edit()
                .putBoolean(USER_PROMPTED_FOR_WEATHER_PUSH, b)
                .apply();
    }

    /**
     * Android expects callers not to modify the set returned here; requestDeferredUnregister
     * builds a new set instead.
     */
    public static Set<String> getDeferredUnregisterRequests(SharedPreferences preferences) {
        return preferences.getStringSet(DEFERRED_UNREGISTER_PUSH, Collections.<String>emptySet());
    }

    public static void requestDeferredUnregister(SharedPreferences preferences, String channelId) {
        getDeferredUnregisterRequests(preferences);
        ImmutableSet.Builder<String> deferralBuilder = ImmutableSet.builder();

        // Copies the stored ids and adds channelId; ImmutableSet drops duplicates, so {a} plus a
        // stays {a} while {a} plus b becomes {a, b}. A null channelId makes add throw
        // NullPointerException.
        deferralBuilder.addAll(getDeferredUnregisterRequests(preferences))
                .add(channelId);
        preferences.edit()
                .putStringSet(DEFERRED_UNREGISTER_PUSH, deferralBuilder.build())
                .apply();
    }

    /**
     * Stores an empty set rather than removing the key; the getter returns an empty set in both
     * cases.
     */
    public static void clearDeferredUnregisterRequests(SharedPreferences preferences) {
        preferences.edit()
                .putStringSet(DEFERRED_UNREGISTER_PUSH, Collections.<String>emptySet())
                .apply();
    }

    public static void requestUnregisterOldGCMToken(SharedPreferences preferences) {
        preferences.edit()
                .putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true)
                .apply();
    }

    public static boolean shouldUnregisterOldGCMToken(SharedPreferences preferences) {
        // Defaults to true, so with nothing stored the old token counts as needing unregistration
        // until clearUnregisterOldGCMToken writes false.
        return preferences.getBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, true);
    }

    public static void clearUnregisterOldGCMToken(SharedPreferences preferences) {
        preferences.edit()
                .putBoolean(SHOULD_UNREGISTER_OLD_GCM_TOKEN, false)
                .apply();
    }

    public static String getLastHandledPushUuid(SharedPreferences preferences) {
        return preferences.getString(LAST_HANDLED_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences preferences, String uuid) {
        preferences.edit()
                .putString(LAST_HANDLED_PUSH_UUID, uuid)
                .apply();
    }

    /**
     * The stored value is a JSON array of strings: ["A","B"] becomes the list A, B. A missing or
     * empty value gives an empty list, and malformed JSON makes Gson throw.
     */
    public static List<String> getUnreadPushTitles(SharedPreferences preferences,
                                                   PushType pushType) {
        String key = String.format(UNREAD_PUSH_KEY_FORMAT, pushType.toString());
        final String json = preferences.getString(key, null);
        ImmutableList<String> messages = ImmutableList.of();
        if (!Strings.isNullOrEmpty(json)) {
            Gson gson = DataUtils.gson();
            final String[] jsonArray = gson.fromJson(json, String[].class);
            messages = ImmutableList.copyOf(jsonArray);
        }

        return messages;
    }

    public static void setUnreadPushTitles(SharedPreferences preferences,
                                           PushType category,
                                           List<String> messages) {
        // Replaces the whole stored list for this type with its JSON encoding; the key matches
        // getUnreadPushTitles because both format toString.
        String key = String.format(UNREAD_PUSH_KEY_FORMAT, category.toString());
        final String json = DataUtils.gson().toJson(messages);
        preferences.edit()
                .putString(key, json)
                .apply();
    }

    public static void clearUnreadPushTitles(SharedPreferences preferences,
                                             PushType... types) {
        SharedPreferences.Editor editor = preferences.edit();
        for (PushType type : types) {
            // %s formats the type through toString, giving the same key the getter uses; when no
            // types are passed, an empty edit is applied.
            String key = String.format(UNREAD_PUSH_KEY_FORMAT, type);
            editor.remove(key);
        }
        editor.apply();
    }

    public static long getLastPushSound(SharedPreferences preferences) {
        // Returns 0 when no push sound time has been stored.
        return preferences.getLong(LAST_PUSH_SOUND, 0);
    }

    public static void setLastPushSound(SharedPreferences preferences, long time) {
        preferences.edit()
                .putLong(LAST_PUSH_SOUND, time)
                .apply();
    }
}
