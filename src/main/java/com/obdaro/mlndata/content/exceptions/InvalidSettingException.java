package com.obdaro.mlndata.content.exceptions;

/**
 * Represents an exception if settings are invalid
 */
public class InvalidSettingException extends RuntimeException {

    public InvalidSettingException(String message) {
        super(message);
    }
}
