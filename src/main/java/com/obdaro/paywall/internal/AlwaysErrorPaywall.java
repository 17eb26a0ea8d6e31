/*
 * Paywall that answers every operation with fixed failure values: authorization completes at once
 * with an ERROR status, status queries report an enabled paywall with no user, item requests are
 * refused by the meter, and the meter policy is unlimited. It keeps no state, so calls may come in
 * any order and logout does nothing.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallResponse;
import com.obdaro.paywall.PaywallStatus;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.joda.time.DateTime;

public class AlwaysErrorPaywall implements Paywall {

    @Override
    public ListenableFuture<PaywallAuthorization> authorize(String username, String password) {
        PaywallAuthorization authorization = PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.ERROR)
                .message("ERROR")
                .userOptional(Optional.<PaywallUser> absent())
                .build();
        // The future is already complete when returned, so listeners added by callers run without
        // waiting.
        return Futures.<PaywallAuthorization> immediateFuture(authorization);

    }

    @Override
    public PaywallStatus getStatus() {
        // Meter is zeroed (count 0 of limit 0) with its reset stamped at the moment of the call,
        // so two calls return different reset values.
        return PaywallStatus.newBuilder().meterStatus(
                MeterStatus.newBuilder()
                        .count(0)
                        .limit(0)
                        .reset(DateTime.now())
                        .build())
                .user(Optional.<PaywallUser> absent())
                .userAuthorized(false)
                .paywallEnabled(true)
                .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return Optional.absent();
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return false;
    }

    @Override
    public PaywallResponse requestItemAccess(String itemUrl) {
        // Every item request gets DENIED_BY_METER with the same zeroed meter as getStatus,
        // whatever itemUrl is.
        return PaywallResponse.newBuilder()
                .meterStatus(MeterStatus.newBuilder()
                        .count(0)
                        .limit(0)
                        .reset(DateTime.now())
                        .build())
                .authorized(true)
                .requestResult(PaywallResponse.Result.DENIED_BY_METER)
                .user(Optional.<PaywallUser> absent())
                .build();
    }

    @Override
    public void logout() {

    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        return Optional.of(MeterPolicy.UNLIMITED_POLICY);
    }

}
