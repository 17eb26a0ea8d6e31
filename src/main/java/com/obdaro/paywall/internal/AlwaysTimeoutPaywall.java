/*
 * Paywall whose authorization never finishes: each authorize call queues a task that loops forever
 * on a single background thread, so the returned future never completes unless the caller cancels
 * it or stops waiting. Every other method answers at once with the same fixed values as the
 * always-error paywall: an enabled paywall, no user, item requests denied by the meter, and an
 * unlimited policy.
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
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

public class AlwaysTimeoutPaywall implements Paywall {

    /**
     * One worker thread serves all authorize calls; once the first task starts spinning, later
     * tasks wait in the queue behind it and never start.
     */
    private final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    @Override
    public ListenableFuture<PaywallAuthorization> authorize(String username, String password) {
        return executor.submit(new Callable<PaywallAuthorization>() {
            @Override
            public PaywallAuthorization call() throws Exception {
                // Empty infinite loop with no interrupt check, so even cancel(true) on the future
                // cannot stop the thread.
                while (true) {}
            }
        });

    }

    @Override
    public PaywallStatus getStatus() {
        // Status reports count 0 of limit 0, a reset at call time, and no authorized user.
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
