package com.obdaro.sentry.service;

import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.SentryExceptionValue;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Turns throwables into the exception interface of a Sentry event. A parse hook registered for a
 * throwable's class takes over parsing it (see {@link Sentry.Config#registerParseHook}).
 */
public class SentryExceptionFactory {
    private static final String TAG = SentryExceptionFactory.class.getSimpleName();
    /** Keeps huge (recursive) stack traces from making the event too big for the server. */
    private static final int MAX_FRAMES = 250;

    private final InAppRegex inAppFilter;
    private final Map<Class<? extends Throwable>, Sentry.ParseThrowableHook> parseHooks;

    public SentryExceptionFactory(InAppRegex inAppFilter,
                                  Map<Class<? extends Throwable>, Sentry.ParseThrowableHook> parseHooks) {
        this.inAppFilter = inAppFilter;
        this.parseHooks = ImmutableMap.copyOf(parseHooks);
    }

    /**
     * Parses the throwable and its chain of causes, using a parse hook where one is registered.
     */
    public SentryException parseException(Throwable throwable) {
        return parseException(throwable, true);
    }

    /**
     * Parses the throwable and its chain of causes.
     *
     * @param useHooks false to parse it plainly even when a parse hook is registered for its class
     *                 (a hook parsing part of a throwable uses this to avoid calling itself)
     */
    public SentryException parseException(Throwable throwable, boolean useHooks) {
        Preconditions.checkNotNull(throwable);
        if (useHooks) {
            Sentry.ParseThrowableHook hook = findHook(throwable);
            if (hook != null) {
                try {
                    SentryException hooked = hook.parseThrowable(this, throwable);
                    if (hooked != null) {
                        return hooked;
                    }
                } catch (RuntimeException e) {
                    Timber.w(e, "%s: parse hook failed for %s", TAG, throwable.getClass().getName());
                }
            }
        }
        List<SentryExceptionValue> values = Lists.newArrayList();
        Set<Throwable> seen = Sets.newIdentityHashSet();
        for (Throwable current = throwable; current != null && seen.add(current); current = current.getCause()) {
            values.add(getValue(current));
        }
        return SentryException.ofValues(values);
    }

    /**
     * @return the throwable alone (not its causes) as one exception value
     */
    public SentryExceptionValue getValue(Throwable throwable) {
        return getValue(throwable, null);
    }

    /**
     * @param label put before the message, to tell apart several exceptions of one event (for
     *              example "[0]" for the first of a CompositeException); may be null
     */
    public SentryExceptionValue getValue(Throwable throwable, String label) {
        Preconditions.checkNotNull(throwable);
        Class<?> type = throwable.getClass();
        String message = throwable.getMessage();
        if (!Strings.isNullOrEmpty(label)) {
            message = Strings.isNullOrEmpty(message) ? label : label + " " + message;
        }
        Package typePackage = type.getPackage();
        String simpleName = type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
        return new SentryExceptionValue(simpleName, message,
                typePackage == null ? null : typePackage.getName(),
                getFrames(throwable.getStackTrace()));
    }

    private List<SentryExceptionValue.Frame> getFrames(StackTraceElement[] elements) {
        if (elements == null || elements.length == 0) {
            return Collections.emptyList();
        }
        int count = Math.min(elements.length, MAX_FRAMES);
        ImmutableList.Builder<SentryExceptionValue.Frame> frames = ImmutableList.builder();
        // Java lists the newest call first, Sentry wants the oldest first
        for (int i = count - 1; i >= 0; i--) {
            StackTraceElement element = elements[i];
            int line = element.getLineNumber();
            frames.add(new SentryExceptionValue.Frame(element.getClassName(),
                    element.getMethodName(),
                    element.getFileName(),
                    line > 0 ? Integer.valueOf(line) : null,
                    inAppFilter != null && inAppFilter.isInApp(element.getClassName())));
        }
        return frames.build();
    }

    private Sentry.ParseThrowableHook findHook(Throwable throwable) {
        for (Map.Entry<Class<? extends Throwable>, Sentry.ParseThrowableHook> entry : parseHooks.entrySet()) {
            if (entry.getKey().isInstance(throwable)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
