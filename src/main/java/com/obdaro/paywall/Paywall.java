package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Contains all the logic to deal with the service, meter, and active user.
 * Authorization is non-blocking.
 */
public interface Paywall {

    /**
     * Logs out the active user if possible.
     */
    void logout();

    /**
     * Attempts to authorize the user at the paywall.
     */
    ListenableFuture<PaywallAuthorization> authorize(String username, String password);

    /**
     * Obtains the current status of this paywall and it's meter, and the active user.
     *
     * @return status of the paywall meter and active user
     */
    PaywallStatus getStatus();

    /**
     * Obtains the active user if one is logged in.
     */
    Optional<PaywallUser> getActiveUser();

    /**
     * @return True if there is an active and authorized user.
     */
    boolean isActiveUserAuthorized();

    /**
     * Attempts to increase the hit count for the given item and returns the resulting status
     * of the paywall. This status contains all the important information about the paywall
     * and meter.
     */
    PaywallResponse requestItemAccess(String itemId);

    /**
     * Returns the currently active Meter Policy if a Paywall Meter is active.
     *
     * @return Optional Meter Policy
     */
    @SuppressWarnings ("OP_OPTIONAL_METHOD_PARAMETER")
    Optional<MeterPolicy> getMeterPolicy();
}
