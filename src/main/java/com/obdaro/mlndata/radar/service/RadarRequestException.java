/*
 * Checked exception that radar requests fail with, holding a message and optionally its cause.
 */
package com.obdaro.mlndata.radar.service;

public class RadarRequestException extends Exception {

    public RadarRequestException(String message) {
        super(message);
    }

    public RadarRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
