/*
 * Keeps the signed-in user in memory and in one file as JSON, with subclasses supplying the
 * conversion. The constructor loads the file, setActiveUser writes it, removeUser deletes it, and
 * getActiveUser first drops a user whose auth data has expired.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class UserStore {
    private File storage;
    private PaywallUser activeUser;

    protected UserStore(File storage) {
        this.storage = Preconditions.checkNotNull(storage);
        // Calls the abstract reader before any subclass constructor body has run, so conversion
        // code must not rely on subclass fields; a missing or unreadable file leaves no active
        // user.
        activeUser = readUser();
    }

    public void setActiveUser(PaywallUser activeUser) {
        this.activeUser = Preconditions.checkNotNull(activeUser);
        storeUser();
    }

    public Optional<PaywallUser> getActiveUser(Clock clock, int validDurationDays) {
        if (activeUser != null) {
            AuthData authData = activeUser.getAuthData();
            // A negative duration skips the expiry check, so -1 returns the stored user as is;
            // with 0 or more, missing auth data counts as expired and clears both memory and file.
            if (validDurationDays >= 0) {
                if (authData == null
                        || !authData.isValidNow(clock, validDurationDays)) {
                    removeUser();
                }
            }
        }
        return Optional.fromNullable(activeUser);
    }

    private void storeUser() {
        try {
            FileUtils.writeStringToFile(storage, converUserToJson(activeUser));
        } catch (IOException e) {
            e.printStackTrace();
            // failed to store
        }
    }

    private PaywallUser readUser() {
        PaywallUser result = null;
        try {
            String user = FileUtils.readFileToString(storage);
            result = converUserFromJson(user);
        } catch (IOException e) {
            // read failure
        }
        return result;
    }

    public void removeUser() {
        activeUser = null;
        FileUtils.deleteQuietly(storage);
    }

    public abstract PaywallUser converUserFromJson(String json);

    public abstract String converUserToJson(PaywallUser user);

}
