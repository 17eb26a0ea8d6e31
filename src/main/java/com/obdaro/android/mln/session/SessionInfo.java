/*
 * Keeps one app session's id, start and end timestamps, closed flag, location and numeric id, and
 * locates its JSON file under a hidden directory in the app's private files directory. The fields
 * marked for Gson are the ones written to and read from that file. A new session gets an MD5 hash
 * of a random UUID as its id and starts with start and end set from the clock; updateEndTime then
 * moves only the end, and close marks it finished. Reading back picks the most recently modified
 * regular file in the session directory and parses it with Gson, which leaves the transient link
 * to the previous session null. NULL_SESSION is a placeholder subclass that returns fixed values
 * and ignores every setter.
 */
package com.obdaro.android.mln.session;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.time.Clock;
import com.obdaro.time.TimeUtils;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import timber.log.Timber;

public class SessionInfo implements ReadableSessionInfo {
    /**
     * Sentinel for an unset coordinate; -999 lies outside every real latitude (-90 to 90) and
     * longitude (-180 to 180), so it cannot be mistaken for a position.
     */
    public static final long INVALID_LAT_LNG = -999L;
    /**
     * The %s is replaced by sessionId, so id "abc" gives the file name "session-info-abc".
     */
    private static final String SESSION_JSON_FILE_NAME_FORMAT = "session-info-%s";
    /**
     * Created under getFilesDir(); the leading dot makes it a hidden directory.
     */
    private static final String SESSION_JSON_DIRECTORY_NAME = ".sessions";
    /**
     * The unique session id.
     */
    @Expose
    private String sessionId;

    /**
     * Session start time, stored in gson as an epoch millis long.
     */
    @Expose
    private long startTime = 0;

    /**
     * Session end time, stored in gson as an epoch millis long.
     */
    @Expose
    private long endTime = 0;

    /**
     * True if this session has been closed.
     */
    @Expose
    private boolean closed = false;

    /**
     * The latitude and longitude recorded for this session, or
     * INVALID_LAT_LNG if none has been set.
     */
    @Expose
    private double latitude = INVALID_LAT_LNG;
    /**
     * Uses the same INVALID_LAT_LNG sentinel as latitude until setLongitude is called.
     */
    @Expose
    private double longitude = INVALID_LAT_LNG;

    /**
     * The session that preceded this one, or null if there is none.
     */
    private transient SessionInfo lastSession = null;

    /**
     * Boxed Integer, so it stays null after Gson parsing when the JSON has no value for it.
     */
    @Expose
    private Integer id;

    /**
     * Placeholder session: start and end are both "now" and duration is zero, it reports itself as
     * closed, and its getLastSession returns itself, so following the chain from it never reaches
     * null. Setters and updateEndTime do nothing, and it has no file.
     */
    private static SessionInfo NULL_SESSION = new SessionInfo() {
        // The clock is fetched once, when the placeholder is built during class initialisation.
        private final Clock mClock = MobileLocalNews.getClock();

        @Override
        public Duration getDuration() {
            return Duration.ZERO;
        }

        @Override
        public DateTime getEndDate() {
            return mClock.now();
        }

        @Override
        public SessionInfo getLastSession() {
            return NULL_SESSION;
        }

        @Override
        public double getLatitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        public double getLongitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        public String getSessionId() {
            return "INVALID_SESSION";
        }

        @Override
        public DateTime getStartDate() {
            return mClock.now();
        }

        @Override
        public boolean isClosed() {
            return true;
        }

        @Override
        void setLastSession(SessionInfo lastSession) {
        }

        @Override
        void setLatitude(double latitude) {
        }

        @Override
        void setLongitude(double longitude) {
        }

        @Override
        File getSessionInfoFile(Context context) {
            return null;
        }

        @Override
        void updateEndTime(Clock clock) {
        }
    };

    /**
     * Throws NullPointerException if id or clock is null; lastSession may be null.
     */
    static SessionInfo create(String id, Clock clock, SessionInfo lastSession) {
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(clock);

        return new SessionInfo(id, clock, lastSession);
    }

    private static String generateRunId(Context context, Clock clock) {
        // Gives 32 lowercase hex characters, e.g. usable directly as the file-name suffix in
        // getSessionInfoFile.
        String runId = Hashing.md5().hashString(UUID.randomUUID().toString(),
                Charsets.UTF_8).toString();

        return runId;
    }

    static SessionInfo getNewSessionInfo(Context context, Clock clock,
                                         SessionInfo lastSession) {
        String activeRunId = generateRunId(context, clock);
        SessionInfo currentSession = SessionInfo.create(activeRunId, clock,
                lastSession);
        // Returns currentSession when it is non-null, otherwise the InvalidSessionInfo singleton.
        return MoreObjects.firstNonNull(currentSession, InvalidSessionInfo.getInstance());
    }

    /**
     * No-argument constructor, used by Gson when parsing and by the NULL_SESSION subclass; fields
     * keep their declared defaults.
     */
    public SessionInfo() {
    }

    SessionInfo(String sessionId, Clock clock, SessionInfo lastSession) {
        this.sessionId = sessionId;
        this.startTime = clock.timestamp();
        // Two separate clock reads, so endTime can be a tick later than startTime; the duration
        // starts at or near zero.
        this.endTime = clock.timestamp();
        this.closed = false;
        this.lastSession = lastSession;
    }

    void close() {
        closed = true;
    }

    @Override
    public Duration getDuration() {
        // Difference of epoch millis: start 1000 and end 61000 give a 60-second duration.
        return new Duration(endTime - startTime);
    }

    @Override
    public DateTime getEndDate() {
        return TimeUtils.millisToUtcDateTime(endTime);
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public DateTime getStartDate() {
        return TimeUtils.millisToUtcDateTime(startTime);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the end moves, so getDuration grows with each call while the start stays fixed.
     */
    void updateEndTime(Clock clock) {
        this.endTime = clock.timestamp();
    }

    void setLastSession(SessionInfo lastSession) {
        this.lastSession = lastSession;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds the path only and creates nothing; id "abc" gives
     * <filesDir>/.sessions/session-info-abc.
     */
    File getSessionInfoFile(Context context) {
        File sessionDirectory = getSessionDirectory(context);
        return new File(sessionDirectory, String.format(
                SESSION_JSON_FILE_NAME_FORMAT, sessionId));
    }

    private static File getSessionDirectory(Context context) {
        // Uses the application context so the same files directory is returned whatever context is
        // passed; a null context throws NullPointerException.
        Context appContext = Preconditions.checkNotNull(context).getApplicationContext();
        File filesDir = appContext.getFilesDir();
        return new File(filesDir, SESSION_JSON_DIRECTORY_NAME);
    }

    /**
     * Returns null when no session file exists or it cannot be opened. Only FileNotFoundException
     * is caught, so other exceptions from Gson reach the caller.
     */
    static SessionInfo getExistingMostRecentSession(Context context, Gson gson) {
        SessionInfo result = null;
        FileReader reader = null;
        File file = getMostRecentSessionFile(context);
        if (file != null) {
            try {
                reader = new FileReader(file);
                result = gson.fromJson(reader, SessionInfo.class);
            } catch (FileNotFoundException e) {
                Timber.d("Unable to read persisted session: "
                        + file.getAbsolutePath());
            } finally {
                // closeQuietly accepts the null reader left when opening the file failed.
                IOUtils.closeQuietly(reader);
            }
        }
        return result;
    }

    static File getMostRecentSessionFile(Context context) {
        File mostRecent = null;
        File directory = getSessionDirectory(context);
        // listFiles returns null when the path is not a readable directory, so that case is
        // checked before filtering.
        if (directory.exists() && directory.listFiles() != null) {
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Keeps only regular files, so subdirectories never count as sessions.
                    return pathname.isFile();
                }
            });
            // Starting at Long.MIN_VALUE lets the first file win even with lastModified 0; the
            // strict > keeps the earlier file in the listing when times tie.
            long lastMod = Long.MIN_VALUE;
            for (File file : files) {
                if (file.lastModified() > lastMod) {
                    mostRecent = file;
                    lastMod = file.lastModified();
                }
            }
        }
        return mostRecent;
    }

}
