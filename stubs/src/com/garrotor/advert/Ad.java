/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): an ad (the stand-in never has one).
 */
package com.garrotor.advert;

public class Ad {
}
