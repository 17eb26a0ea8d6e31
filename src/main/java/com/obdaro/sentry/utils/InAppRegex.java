package com.obdaro.sentry.utils;

import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

/**
 * Tells which stack frames belong to the app: a frame is "in app" when its class name matches the
 * regex (for example {@code "com.obdaro.*"}).
 */
public class InAppRegex {
    private final Pattern pattern;

    public InAppRegex(String regex) {
        pattern = Pattern.compile(Preconditions.checkNotNull(regex));
    }

    public boolean isInApp(String className) {
        return className != null && pattern.matcher(className).matches();
    }
}
