/*
 * Stand-in for Google Play services "common" (not served): an API token added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    public Api(String name) {
    }

    /** Options of an API; the stand-in APIs take none */
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
