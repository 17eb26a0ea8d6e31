/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): an ad request error.
 */
package com.garrotor.advert;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError{" + message + "}";
    }
}
