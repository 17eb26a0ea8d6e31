/*
 * Stand-in for Google Play services "gcm" (not served): the scope used when asking InstanceID for a
 * GCM token.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
