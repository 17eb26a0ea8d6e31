/*
 * Stand-in for Google Play services "common" (not served): the result codes and the connection
 * result the project reads. The stand-in device always has Play services available, so no
 * connection fails and no result is made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }

    public int getErrorCode() {
        return SUCCESS;
    }
}
