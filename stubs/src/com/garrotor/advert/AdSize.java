/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the banner sizes.
 */
package com.garrotor.advert;

public enum AdSize {
    BANNER(320, 50),
    TABLET_BANNER(728, 90),
    TABLET_RECTANGLE(300, 250);

    private final int width;
    private final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
