/*
 * Exposes one app setting as a read-only name and value pair.
 */
package com.obdaro.mlndata.content;

public interface AppSetting {
    String getName();

    String getValue();
}
