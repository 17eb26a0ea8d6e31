/*
 * Describes a subcategory as a structure element that also provides feed paths, with a media type,
 * a parent, a metered flag, an optional description and device support.
 */
package com.obdaro.mlndata.content;

import org.jetbrains.annotations.Nullable;

public interface Subcategory extends ContentStructureElement, FeedPathProvider {

    SubcategoryType getSubcategoryType();

    @SupportTag
    int getSupportedDevices();

    boolean supportsDevice(@SupportTag String device);

    Category getParent();

    boolean isMetered();

    @Nullable
    String getDescription();

    String SUPPORTS_ANDROID_TAG = "android";
    String SUPPORTS_IPHONE_TAG = "iphone";
    String SUPPORTS_IPAD_TAG = "ipad";
    /**
     * Bit flags matching the device tags above; combined with OR, iPhone plus Android gives 0x1 |
     * 0x2 = 3, and all three devices give 7.
     */
    int SUPPORTS_ANDROID = 0x00000002;
    int SUPPORTS_IPHONE = 0x00000001;
    int SUPPORTS_IPAD = 0x00000004;

    @interface SupportTag {

    }
}
