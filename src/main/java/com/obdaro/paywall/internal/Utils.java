/*
 * Lazily creates one shared Gson instance on the first gson() call.
 */
package com.obdaro.paywall.internal;

import com.google.gson.Gson;

public class Utils {

    private static class HOLDER {
        public static Gson GSON = new Gson();
    }

    public static Gson gson() {
        return HOLDER.GSON;
    }
}
