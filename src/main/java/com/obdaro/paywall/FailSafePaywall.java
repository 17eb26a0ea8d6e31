/*
 * Wraps another Paywall so that a slow or failing authorization switches the wrapper into a
 * failed-over mode instead of blocking the app. authorize hands an AuthTimeoutWatcher to a private
 * single-thread executor. The watcher waits on the wrapped paywall's future for at most the
 * timeout and sets the shared failedOver flag whenever the outcome has ERROR status. Once that
 * flag is set, getStatus returns a fixed permissive status and every other Paywall method throws
 * IllegalStateException; nothing in this class clears the flag.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Failsafe paywall wrapper.  Used to detect paywall timeouts and switch to a "default allow".
 * This will time out paywall requests that don't load fast enough to avoid locking the app.
 */
public class FailSafePaywall
        implements Paywall {
    /**
     * Fixed user whose auth data is authorized from a start time of Long.MAX_VALUE; its name, id
     * and token are constant strings.
     */
    private static final PaywallUser FAILOVER_USER = new PaywallUser() {

        @Override
        public String getName () {
            return "Default User";
        }

        @Override
        public String getId () {
            return "InvalidId";
        }

        @Override
        public String getAuthToken () {
            return "FailedOver";
        }

        @Override
        public AuthData getAuthData () {
            return AuthData.createAuthAt(Long.MAX_VALUE);
        }
    };
    private final ListeningExecutorService executor;
    /**
     * Written by the watcher on the executor thread and read by the Paywall methods on the
     * caller's thread; only ever set to true.
     */
    private boolean failedOver;
    private Paywall paywall;
    /**
     * Seconds each watcher waits for the wrapped authorization; 30 with the public constructor.
     */
    private final int timeoutSeconds;

    @SuppressWarnings ("OP_OPTIONAL_METHOD_PARAMETER")
    public FailSafePaywall (final Paywall paywall) {
        // With one worker thread, authorizations run one at a time in submission order, and each
        // can hold that thread for up to timeoutSeconds before the next starts.
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        this.paywall      = paywall;
        this.timeoutSeconds = 30;
    }

    /**
     * Package-private, so callers in this package can choose a timeout other than the public
     * default of 30 seconds.
     */
    FailSafePaywall (
            final Paywall paywall,
            final int timeoutSeconds) {
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        this.paywall = paywall;
        this.timeoutSeconds =  timeoutSeconds;
    }

    /**
     * Authorizes through the wrapped paywall, failing over if it errors or times out.
     *
     * @param username user ID or username
     * @param password password for the user
     * @return future authorization result
     */
    @Override
    public ListenableFuture<PaywallAuthorization> authorize (
            final String username,
            final String password) {
        Callable<PaywallAuthorization> callable = new AuthTimeoutWatcher(
                username,
                password,
                paywall,
                this, timeoutSeconds);
        // The returned future completes with the watcher's result; failures while waiting on the
        // wrapped paywall come back as ERROR authorizations rather than as exceptions.
        return executor.submit(callable);
    }

    @Override
    public PaywallStatus getStatus () {
        // After failover the status reports the paywall disabled and the user authorized, with a
        // meter at count 1 of limit 100 resetting at the current time, and no user set.
        return !failedOver ? paywall.getStatus() :
                PaywallStatus.newBuilder()
                        .paywallEnabled(false)
                        .meterStatus(MeterStatus
                                .newBuilder()
                                .count(1)
                                .limit(100)
                                .reset(DateTime.now())
                                .build())
                        .userAuthorized(true)
                        .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser () {
        // After failover this throws IllegalStateException instead of reaching the wrapped
        // paywall; the same guard sits on each delegating method below.
        Preconditions.checkState(!failedOver);
        return paywall.getActiveUser();
    }

    @Override
    public boolean isActiveUserAuthorized () {
        Preconditions.checkState(!failedOver);
        return paywall.isActiveUserAuthorized();
    }

    @Override
    public PaywallResponse requestItemAccess (final String itemUrl) {
        Preconditions.checkState(!failedOver);
        return paywall.requestItemAccess(itemUrl);
    }

    @Override
    public void logout () {
        Preconditions.checkState(!failedOver);
        paywall.logout();
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy () {
        Preconditions.checkState(!failedOver);
        return paywall.getMeterPolicy();
    }

    /**
     * Runs an authorization against the target paywall with a timeout and marks the
     * source as failed over when the result is an error.
     */
    private static class AuthTimeoutWatcher
            implements Callable<PaywallAuthorization> {

        private final String username;
        private final String password;
        private final Paywall target;
        private final FailSafePaywall source;
        private final int timeout;

        private AuthTimeoutWatcher (
                final String username,
                final String password,
                final Paywall target,
                final FailSafePaywall source,
                final int timeout) {
            this.username = username;
            this.password = password;
            this.target = target;
            this.source = source;
            this.timeout = timeout;
        }

        @Override
        public PaywallAuthorization call () throws Exception {
            ListenableFuture<PaywallAuthorization> future =
                    target.authorize(username, password);
            PaywallAuthorization result = null;
            try {
                // A timeout, an interruption or a failed wrapped future all surface as exceptions
                // here and take the catch branch.
                result = Futures.getChecked(future, Exception.class, timeout, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // Any caught exception, not only a timeout, yields the message REQUEST TIMEOUT
                // with no user.
                result = PaywallAuthData.newBuilder()
                        .status(PaywallAuthorization.Status.ERROR)
                        .message("REQUEST TIMEOUT")
                        .userOptional(Optional.<PaywallUser>absent())
                        .build();
            }
            // An ERROR returned by the wrapped paywall itself also triggers failover, not only the
            // one built in the catch branch.
            if (PaywallAuthorization.Status.ERROR.equals(result.getStatus())) {
                source.failedOver = true;
            }
            return result;
        }
    }
}
