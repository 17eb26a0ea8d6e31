/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the content categories of a request.
 */
package com.garrotor.advert;

public enum Category {
    UNKNOWN
}
