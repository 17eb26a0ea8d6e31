/*
 * Decides whether an alert falls inside its optional display window at a given instant, and wraps
 * that test as an Rx function so a stream of alerts can be filtered by it.
 */
package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.AppAlert;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import rx.functions.Func1;

public enum AppAlerts {
    /**
     * Having no constants makes the enum a holder for static helpers that cannot be instantiated.
     */
    ;

    /**
     * Both bounds are exclusive, so an alert whose start or end equals now is hidden; a missing
     * bound leaves that side open.
     */
    public static boolean shouldShowAlert(@NotNull final AppAlert alert, @NotNull final DateTime now) {
        Optional<DateTime> startOptional = alert.getStartDisplay();
        Optional<DateTime> endOptional = alert.getEndDisplay();

        boolean shouldShow = true;

        if (startOptional.isPresent()) {
            final DateTime start = startOptional.get();
            shouldShow = now.isAfter(start);
        }
        if (shouldShow && endOptional.isPresent()) {
            final DateTime end = endOptional.get();
            shouldShow = now.isBefore(end);
        }
        return shouldShow;
    }

    public static Func1<AppAlert, Boolean> isShowableAt(final DateTime now) {
        return new Func1<AppAlert, Boolean>() {
            @Override
            public Boolean call(AppAlert alert) {
                return shouldShowAlert(alert, now);
            }
        };
    }
}
