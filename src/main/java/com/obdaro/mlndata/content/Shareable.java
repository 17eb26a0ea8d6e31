/*
 * Gives the link and title to use when sharing an item.
 */
package com.obdaro.mlndata.content;

public interface Shareable {
    String getShareLink();

    String getShareTitle();
}
