/*
 * Runs the paywall for one configured backend: the JSON config names a service and whether it is
 * enabled, and init turns that into a PaywallMeter persisted as a JSON file plus an
 * AuthenticationService for that backend. requestItemAccess lets authorized users or a disabled
 * paywall through and otherwise asks the meter. authorize runs the backend login on its own
 * single-thread executor. Each access request and each authorization schedules a meter write on a
 * separate scheduled executor, and writes are debounced through pendingCallable so only the most
 * recently scheduled one reaches the file.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.internal.AlwaysAllowAuthenticationService;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterResponse;
import com.obdaro.paywall.meter.PaywallMeter;
import com.obdaro.paywall.support.debug.DebugPaywall;
import com.obdaro.paywall.support.iservices.IServicesAuthService;
import com.obdaro.paywall.support.iservices.IServicesConfig;
import com.obdaro.paywall.support.mpp.MPPAuthService;
import com.obdaro.paywall.support.mpp.MPPConfig;
import com.obdaro.paywall.support.pp.PressPlusConfig;
import com.obdaro.paywall.support.pp.PressPlusService;
import com.obdaro.paywall.support.syncronex.SyncronexConfig;
import com.obdaro.paywall.support.syncronex.SyncronexService;
import com.obdaro.paywall.support.tncms.TownNewsCMSService;
import com.obdaro.paywall.support.tncms.TownNewsConfig;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;

public class PaywallService
        implements Paywall {
    /**
     * Debounce delay in milliseconds for meter writes triggered by access requests and
     * authorizations.
     */
    private static final int WRITE_DELAY = 500;
    private static final Gson GSON = new Gson();
    private final Clock clock;
    private final OkHttpClient network;
    private AuthenticationService authenticationService;
    /**
     * Runs only WriteCallable tasks, one at a time, so file writes never overlap each other.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs AuthorizeCallable tasks one at a time, separately from the write thread.
     */
    private final ListeningExecutorService executor;
    private boolean enabled;
    private PaywallMeter meter;
    /**
     * The last WriteCallable scheduled; an earlier callable that finds itself replaced here skips
     * its write.
     */
    private Callable<Void> pendingCallable;
    private File meterStorage;
    private File userStorage;

    /**
     * Used only by the static factories, which call init themselves; the network client is a new
     * default OkHttpClient.
     */
    private PaywallService(final Clock clock) {
        executor      = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        this.clock = clock;
        network = new OkHttpClient();
    }

    @VisibleForTesting
    PaywallService(final String config, final File storageLocation, final Clock clock, final OkHttpClient network) {
        executor      = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        this.clock = Preconditions.checkNotNull(clock);
        this.network = Preconditions.checkNotNull(network);
        Preconditions.checkNotNull(storageLocation);

        // Reads only the enabled flag and service name here; init parses the same string again
        // into the service-specific config class.
        PaywallConfig baseConfig = GSON.fromJson(config, PaywallConfig.class);
        boolean enable = false;
        String service = "";
        // A null parse result, as Gson gives for a null config string, leaves enable false so init
        // takes its unlimited branch.
        if (null != baseConfig) {
            enable = baseConfig.isEnabled();
            service = baseConfig.getService();
        }
        init(config, storageLocation, clock, service, enable);
    }

    public PaywallService(final String config, final File storageLocation,
            final OkHttpClient network) {
        this(config, storageLocation, SystemClock.getInstance(), network);
    }

    public static PaywallService createDisabledService(final File storageLocation) {
        final Clock clock          = SystemClock.getInstance();
        final PaywallService result = new PaywallService(clock);
        // The false flag alone selects the unlimited branch, so neither the service name nor the
        // null config is read.
        result.init(null, storageLocation, clock, "Disabled", false);
        return result;
    }

    public static PaywallService createDebugService (final File storage) {
        final Clock clock = SystemClock.getInstance();
        final PaywallService result = new PaywallService(clock);
        // A null config works here because the debug branch builds its own policy and never parses
        // the config string.
        result.init(null, storage, clock, "debug", true);
        return result;
    }

    /**
     * Sets up the meter, storage files and authentication service for the named service.
     */
    private void init(final String configString, final File storageLocation,
            final Clock clock, final String service, final boolean enabled) {
        // A disabled flag wins over any service name; names compare case-insensitively, and an
        // enabled but unrecognized name falls to the last branch, which uses unlimited storage and
        // an always-allow service while enabled stays true.
        this.enabled = enabled;
        // Check if we're actually enabled or not
        if (!enabled) {
            authenticationService = new AlwaysAllowAuthenticationService();
            meterStorage = new File(storageLocation, "unlimited-meter.json");
            userStorage = new File(storageLocation, "unlimited-user.json");
            meter = getMeter(MeterPolicy.UNLIMITED_POLICY, meterStorage);
        } else if ("pressplus".equalsIgnoreCase(service)) {
            // Each backend branch parses the full config string again into its own class, takes
            // the meter policy and backend data from it, and uses files named after the backend,
            // so switching backends does not reuse another backend's meter or user store.
            final PressPlusConfig pressPlusConfig = GSON
                    .fromJson(configString, PressPlusConfig.class);
            meterStorage = new File(storageLocation, "pressplus-meter.json");
            userStorage = new File(storageLocation, "pressplus-user.json");
            meter = getMeter(pressPlusConfig.getPolicy(), meterStorage);
            authenticationService = new PressPlusService(pressPlusConfig.getData(), userStorage, clock, network);
        } else if ("townnews".equalsIgnoreCase(service)) {
            final TownNewsConfig tnConfig = GSON
                    .fromJson(configString, TownNewsConfig.class);
            meterStorage = new File(storageLocation, "townnews-meter.json");
            userStorage = new File(storageLocation, "townnews-user.json");
            meter = getMeter(tnConfig.getPolicy(), meterStorage);
            authenticationService =
                    new TownNewsCMSService(tnConfig.getData(), userStorage, clock, network);
        } else if ("mpp".equalsIgnoreCase(service)) {
            final MPPConfig mppConfig = GSON.fromJson(configString, MPPConfig.class);
            meterStorage = new File(storageLocation, "mpp-meter.json");
            userStorage = new File(storageLocation, "mpp-user.json");
            meter = getMeter(mppConfig.getPolicy(), meterStorage);
            authenticationService =
                    new MPPAuthService(mppConfig.getData(), userStorage, clock, network);
        } else if ("iservices".equalsIgnoreCase(service)) {
            final IServicesConfig isConfig = GSON.fromJson(configString, IServicesConfig.class);
            meterStorage = new File(storageLocation, "iservices-meter.json");
            userStorage = new File(storageLocation, "iservices-user.json");
            meter = getMeter(isConfig.getPolicy(), meterStorage);
            authenticationService = new IServicesAuthService(
                    isConfig.getData(),
                    userStorage,
                    clock,
                    network);
        } else if ("syncronex".equalsIgnoreCase(service)) {
            final SyncronexConfig sxConfig = GSON.fromJson(configString, SyncronexConfig.class);
            meterStorage = new File(storageLocation, "syncronex-meter.json");
            userStorage = new File(storageLocation, "syncronex-user.json");
            meter = getMeter(sxConfig.getPolicy(), meterStorage);
            authenticationService = new SyncronexService(
                    sxConfig.getData(),
                    userStorage,
                    clock,
                    network);
        } else if ("debug".equalsIgnoreCase(service)) {
            meterStorage = new File(storageLocation, "unlimited-meter.json");
            userStorage = new File(storageLocation, "unlimited-user.json");
            // Make an aggressive meter policy for testing
            final MeterPolicy meterPolicy = MeterPolicy
                    .newBuilder()
                    .meterArticleCount(3)
                    .meterPeriodInDays(1L)
                    .build();
            meter = getMeter(meterPolicy, meterStorage);
            // The debug meter, limited to three articles per day, is reset on each init.
            meter.resetMeter();
            authenticationService = new DebugPaywall(clock);
        } else {
            authenticationService = new AlwaysAllowAuthenticationService();
            meterStorage = new File(storageLocation, "unlimited-meter.json");
            userStorage = new File(storageLocation, "unlimited-user.json");
            meter = getMeter(MeterPolicy.UNLIMITED_POLICY, meterStorage);
        }
        // Writes at once rather than after the debounce delay, so the file holds the applied
        // policy as soon as the service is built.
        scheduleWriteToStorage(true);
    }

    /**
     * Set up (first install) or recover an existing PaywallMeter and apply the given policy.
     * This method manages file I/O for a PaywallMeter and will create/update/attempt recovery
     * of an existing policy file if possible.
     *
     * @param policy policy applied to the resulting meter
     * @return an in-use PaywallMeter (not null)
     */
    private PaywallMeter getMeter(final MeterPolicy policy, final File meterStorage) {
        Preconditions.checkNotNull(policy);
        Preconditions.checkNotNull(meterStorage);
        // simple, non-atomic test for existing policy data
        final boolean existingMeterStore = meterStorage.exists();
        final boolean canRwMeterStore =
                existingMeterStore && meterStorage.canRead() && meterStorage.canWrite();
        PaywallMeter result = null;
        try {
            // attempt to recover the PaywallMeter
            if (canRwMeterStore) {
                // A null return, meaning the file held no meter, also sends control to the
                // recreate path.
                result = restoreMeterStore(meterStorage);
            }
            // if no usable store was found, create a new one
            if (null == result) {
                if (existingMeterStore) {
                    FileUtils.forceDelete(meterStorage);
                }
                final Gson gson = Utils.gson();
                // Creates missing parent directories so createNewFile does not fail on a first
                // install into a new storage folder.
                if (!meterStorage.getParentFile().exists()) {
                    meterStorage.getParentFile().mkdirs();
                }
                // Leaves an empty file; the meter contents are written later by WriteCallable.
                meterStorage.createNewFile();
                result =  new PaywallMeter(policy, clock);
            }
        } catch (final IOException ex) {
            // Only logged; if deleting or creating the file failed, result stays null and the
            // check below throws IllegalArgumentException.
            System.err.println("Cannot remove existing meter policy storage file.");
            ex.printStackTrace();
        }
        if (null == result) {
            throw new IllegalArgumentException(
                    "Cannot create or open meter at path: " + meterStorage
                            .getAbsolutePath());
        }
        // The configured policy replaces whatever policy a restored meter carried, so the config
        // always decides the policy.
        result.setPolicy(policy);
        return result;
    }

    /**
     * Attempt to restore a stored meter and attach it to the clock.
     *
     * @param location meter store path
     * @return the restored PaywallMeter, or null if the store held none
     */
    private PaywallMeter restoreMeterStore(final File location)
            throws FileNotFoundException {
        // this will grab the storage and parse it
        final Gson gson = Utils.gson();
        final PaywallMeter meter = gson.fromJson(
                new FileReader(location),
                PaywallMeter.class);
        if (meter != null) {
            // A meter built by Gson is given the service clock before use; a null result is passed
            // back so getMeter recreates the store.
            meter.attachToClock(clock);
        }
        return meter;
    }

    /**
     * @param username user ID or username
     * @param password password for the user
     * @return future authorization result
     */
    @Override
    public ListenableFuture<PaywallAuthorization> authorize(final String username,
            final String password) {
        // The callable schedules a debounced meter write after the backend returns, then yields
        // the backend's result unchanged.
        Callable<PaywallAuthorization> callable = new AuthorizeCallable(this,
                authenticationService, username, password);
        return executor.submit(callable);
    }

    long getLastWriteTime() {
        return meter.getLastWriteTimeSeconds();
    }

    private void scheduleWriteToStorage() {
        scheduleWriteToStorage(false);
    }

    private void scheduleWriteToStorage(boolean immediate) {
        Callable<Void> callable = new WriteCallable(this);
        // Set before submitting, so when this callable runs it is still the latest unless a later
        // call replaced it. Example: accesses at 0 ms and 100 ms schedule writes for 500 ms and
        // 600 ms; the first finds itself replaced and skips, the second writes.
        pendingCallable = callable;
        if (immediate) {
            executorService.submit(callable);
        } else {
            executorService.schedule(callable, WRITE_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * This should return the paywall's meter status and active user (if active).
     *
     * @return The combined status of the paywall's meter and user.
     */
    @Override
    public PaywallStatus getStatus() {
        // Here authorization means only that the backend reports a current user; the meter status
        // is read without counting an access.
        Optional<PaywallUser> userOptional = getActiveUser();
        return PaywallStatus
                .newBuilder()
                .paywallEnabled(enabled)
                .meterStatus(meter.getStatus())
                .userAuthorized(userOptional.isPresent())
                .user(userOptional)
                .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return authenticationService.getAuthorizedUser();
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return authenticationService.getAuthorizedUser().isPresent();
    }

    @Override
    public PaywallResponse requestItemAccess(final String itemUrl) {
        PaywallResponse.Builder builder = PaywallResponse.newBuilder();
        Optional<PaywallUser> userOptional = authenticationService.getAuthorizedUser();
        boolean authorized = isActiveUserAuthorized();
        builder.user(userOptional);
        builder.paywallEnabled(enabled);
        // A disabled paywall or an authorized user gets ALLOWED without consulting the meter, so
        // no article is counted.
        if (!enabled || authorized) {
            builder.meterStatus(meter.getStatus());
            builder.requestResult(PaywallResponse.Result.ALLOWED);
        } else {
            MeterResponse response = meter.requestItemAccess(itemUrl);
            PaywallResponse.Result result;
            if (response.isAllowed()) {
                // An allowed response that did not decrement the meter is reported as ALLOWED
                // rather than ALLOWED_BY_METER.
                result = response.wasDecremented() ? PaywallResponse.Result.ALLOWED_BY_METER : PaywallResponse.Result.ALLOWED;
            } else {
                result = PaywallResponse.Result.DENIED_BY_METER;
            }
            builder.requestResult(result);
            // Uses the status carried by the meter's response, so the returned counts reflect this
            // request.
            builder.meterStatus(response.getStatus());
        }
        // Every request schedules a write, including ones that never touched the meter; calls less
        // than 500 ms apart collapse into one write.
        scheduleWriteToStorage();
        return builder.build();
    }

    @Override
    public void logout() {
        authenticationService.logout();
    }

    /**
     * Access to the raw policy assigned to the PaywallMeter (meter max/period)
     *
     * @return Optional MeterPolicy (absent if no meter present)
     */
    @Override
    public Optional<MeterPolicy> getMeterPolicy () {
        return null == meter ?
                Optional.<MeterPolicy>absent() :
                Optional.of(meter.getPolicy());
    }

    /**
     * Static, so it reaches the service only through its field; the write it schedules runs on the
     * write executor, not the authorization one.
     */
    private static class AuthorizeCallable
            implements Callable<PaywallAuthorization> {
        private final PaywallService paywallService;
        private final AuthenticationService authenticationService;
        private final String username;
        private final String password;

        private AuthorizeCallable(PaywallService paywallService,
                AuthenticationService authenticationService, String username, String password) {
            this.paywallService = paywallService;
            this.authenticationService = authenticationService;
            this.username = username;
            this.password = password;
        }

        @Override
        public PaywallAuthorization call() throws Exception {
            PaywallAuthorization paywallAuthorization = authenticationService
                    .authorize(username, password);
            paywallService.scheduleWriteToStorage();
            return paywallAuthorization;
        }
    }

    /**
     * Writes the meter to storage, but only if it is still the most recently scheduled write.
     */
    private class WriteCallable
            implements Callable<Void> {
        private PaywallService paywallService;

        private WriteCallable(PaywallService paywallService) {
            this.paywallService = Preconditions.checkNotNull(paywallService);
        }

        @Override
        public Void call() throws Exception {
            try {
                // This identity check against the latest scheduled callable is what makes the
                // debounce work; replaced callables return without writing.
                if (paywallService.pendingCallable == this) {
                    writeMeterToStorage();
                }
            } catch (Exception ex) {
                // TODO send this exception to the analytics recorder
                ex.printStackTrace();
            }
            // Errors are printed and swallowed, so the scheduled future completes normally with
            // null even when the write failed.
            return null;
        }

        private void writeMeterToStorage() throws IOException {
            final File meterStore = paywallService.meterStorage;
            // Creates the file if missing; FileWriter then truncates it and the whole meter is
            // serialized with Utils.gson.
            if (!meterStore.exists() || !meterStore.canWrite()) {
                meterStore.createNewFile();
            }
            final Gson gson = Utils.gson();
            final FileWriter writer = new FileWriter(meterStore);
            gson.toJson(
                    paywallService.meter,
                    writer);
            writer.flush();
            writer.close();
        }
    }
}
