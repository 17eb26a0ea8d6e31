/*
 * Exposes one permission-name string constant, grouped under a nested permission class.
 */
package com.obdaro.android.mln;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obdaro.android.mln.MLN_a23f597063d9c201d987ea1883964246.permission.C2D_MESSAGE";
    }
}
