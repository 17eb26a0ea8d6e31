/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the answer to an ad request.
 */
package com.garrotor.advert;

public class AdResponse {
    private final boolean filled;

    public AdResponse(boolean filled) {
        this.filled = filled;
    }

    @Override
    public String toString() {
        return "AdResponse{filled=" + filled + "}";
    }
}
