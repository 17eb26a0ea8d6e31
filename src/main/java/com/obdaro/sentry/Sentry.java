package com.obdaro.sentry;

import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.service.SentryDsn;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.service.SentryTransport;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * The app's error reporting client. {@link #init(Config)} it once; then {@link #captureException}
 * and the uncaught exception handler build a {@link SentryEvent} from the throwable, let the
 * {@link OnCaptureListener} add to it, store it in the config's folder and post it to the store
 * endpoint of the DSN ({@code https://host/api/<project>/store/}). Events that could not be sent are
 * sent on the next capture or start.
 */
public final class Sentry {
    private static final String TAG = Sentry.class.getSimpleName();
    private static final String LOGGER = "com.obdaro.sentry";
    /** How long a crashing thread waits for its event to be sent before the process goes on dying. */
    private static final long CRASH_SEND_WAIT_MS = 2000;

    private static volatile Sentry sInstance;

    private final Config config;
    private final SentryExceptionFactory exceptionFactory;
    private final SentryTransport transport;
    private final ExecutorService sender;

    private Sentry(Config config) {
        this.config = config;
        exceptionFactory = new SentryExceptionFactory(config.inAppFilter, config.parseHooks);
        Gson gson = config.gson != null ? config.gson : new Gson();
        transport = new SentryTransport(config.cacheDir, gson, config.network,
                config.storeOnly ? null : config.dsn);
        sender = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("sentry-sender-%d")
                .setDaemon(true)
                .build());
    }

    /**
     * Starts the client with this config (replacing an earlier one) and sends the events stored
     * before.
     */
    public static void init(Config config) {
        Preconditions.checkNotNull(config);
        Sentry sentry = new Sentry(config);
        Sentry previous = sInstance;
        sInstance = sentry;
        if (previous != null) {
            previous.sender.shutdown();
        }
        Timber.d("%s: started (%s)", TAG, sentry.transport.canSend() ? "sending to " + config.dsn.getStoreUrl() : "store only");
        sentry.submitSend();
    }

    /**
     * Reports what the thread throws and doesn't catch, then lets the thread's previous handler
     * (in the end the platform's) deal with it.
     */
    public static void installUncaughtExceptionHandler(Thread thread) {
        Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
        if (!(current instanceof CrashHandler)) {
            thread.setUncaughtExceptionHandler(new CrashHandler(current));
        }
    }

    /**
     * Reports the throwable.
     *
     * @return the id of the event, or null when Sentry was not started
     */
    public static String captureException(Throwable throwable) {
        Sentry sentry = sInstance;
        if (sentry == null || throwable == null) {
            return null;
        }
        SentryEvent event = sentry.buildEvent(throwable, SentryEvent.LEVEL_ERROR);
        sentry.storeEvent(event);
        sentry.submitSend();
        return event.getEventId();
    }

    private SentryEvent buildEvent(Throwable throwable, String level) {
        SentryException exception = exceptionFactory.parseException(throwable);
        SentryEvent event = new SentryEvent(System.currentTimeMillis(), level, LOGGER)
                .message(throwable.toString())
                .exception(exception)
                .culprit(exception.getCulprit())
                .addExtra("Thread", Thread.currentThread().getName());
        if (config.captureListener != null) {
            try {
                config.captureListener.onEventCapture(event);
            } catch (RuntimeException e) {
                Timber.w(e, "%s: capture listener failed, sending the event as it is", TAG);
            }
        }
        return event;
    }

    private boolean storeEvent(SentryEvent event) {
        try {
            transport.store(event);
            return true;
        } catch (Exception e) {
            Timber.w(e, "%s: could not store event %s", TAG, event.getEventId());
            return false;
        }
    }

    private Future<?> submitSend() {
        if (!transport.canSend() || sender.isShutdown()) {
            return null;
        }
        return sender.submit(new Runnable() {
            @Override
            public void run() {
                int sent = transport.sendStored();
                if (sent > 0) {
                    Timber.d("%s: sent %d event(s)", TAG, sent);
                }
            }
        });
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                Sentry sentry = sInstance;
                if (sentry != null) {
                    SentryEvent event = sentry.buildEvent(throwable, SentryEvent.LEVEL_FATAL);
                    if (sentry.storeEvent(event)) {
                        Future<?> sending = sentry.submitSend();
                        if (sending != null) {
                            sending.get(CRASH_SEND_WAIT_MS, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            } catch (Throwable e) {
                // The event stays stored and goes out on the next start
                Timber.w(e, "%s: could not report crash right away", TAG);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }
    }

    /**
     * Reports about a captured event before it is stored and sent; it may add to the event.
     */
    public interface OnCaptureListener {
        void onEventCapture(SentryEvent event);
    }

    /**
     * Parses a throwable of the class it is registered for into the exception interface.
     */
    public interface ParseThrowableHook {
        SentryException parseThrowable(SentryExceptionFactory factory, Throwable throwable);
    }

    /**
     * What {@link Sentry#init} needs: where to send events (or to only store them), the folder that
     * keeps them, and the optional parts, set with the fluent methods.
     */
    public static final class Config {
        private final SentryDsn dsn;
        private final boolean storeOnly;
        private final File cacheDir;
        private InAppRegex inAppFilter;
        private Gson gson;
        private OkHttpClient network;
        private OnCaptureListener captureListener;
        private final Map<Class<? extends Throwable>, ParseThrowableHook> parseHooks = new LinkedHashMap<>();

        private Config(SentryDsn dsn, boolean storeOnly, File cacheDir) {
            this.dsn = dsn;
            this.storeOnly = storeOnly || dsn == null;
            this.cacheDir = Preconditions.checkNotNull(cacheDir);
        }

        /**
         * Events go to the DSN's store endpoint. An invalid DSN only stores them.
         */
        public static Config create(String dsn, File cacheDir) {
            SentryDsn parsed = null;
            try {
                parsed = SentryDsn.parse(dsn);
            } catch (IllegalArgumentException e) {
                Timber.w(e, "%s: bad DSN, events will only be stored", TAG);
            }
            return new Config(parsed, false, cacheDir);
        }

        /**
         * Events are only stored in the folder, never sent.
         */
        public static Config createStoreOnly(File cacheDir) {
            return new Config(null, true, cacheDir);
        }

        /**
         * Which stack frames are the app's.
         */
        public Config inAppFilter(InAppRegex inAppFilter) {
            this.inAppFilter = inAppFilter;
            return this;
        }

        public Config gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        /**
         * The client that posts the events.
         */
        public Config network(OkHttpClient network) {
            this.network = network;
            return this;
        }

        public Config captureListener(OnCaptureListener captureListener) {
            this.captureListener = captureListener;
            return this;
        }

        /**
         * Lets the hook parse throwables of this class (and its subclasses).
         */
        public Config registerParseHook(Class<? extends Throwable> type, ParseThrowableHook hook) {
            parseHooks.put(Preconditions.checkNotNull(type), Preconditions.checkNotNull(hook));
            return this;
        }
    }
}
