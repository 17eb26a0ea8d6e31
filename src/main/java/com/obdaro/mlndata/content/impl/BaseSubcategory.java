/*
 * Represents a subcategory on top of the shared element fields: its feed paths, supported-device
 * bitmask, type, metered flag, description and parent category. It is built from raw
 * SubcategoryData or by merging a master and a subordinate subcategory. Path storage and the path
 * hash are delegated to a FeedPathContainer. convertDevicesToMask turns device names into bits,
 * and supportsDevice tests a name against them using the same bit per name.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class BaseSubcategory extends BaseContentStructureElement implements Subcategory {

    private final FeedPathContainer pathContainer;

    @SupportTag
    private final int supportedDevices;

    private final SubcategoryType type;

    private final boolean metered;

    private final Category parent;

    private final String description;

    public BaseSubcategory(Category parent,
                           SubcategoryData subcat) {
        super(subcat);
        ImmutableList<String> feedPaths;
        // A single path takes precedence, and the merge paths are used only when path is null or
        // empty.
        if(Strings.isNullOrEmpty(subcat.getPath())){
            feedPaths = ImmutableList.copyOf(subcat.getMergePaths());
        }else{
            feedPaths = ImmutableList.of(subcat.getPath());
        }
        this.pathContainer = new FeedPathContainer(feedPaths);
        this.supportedDevices = convertDevicesToMask(subcat.getDevices());
        this.type = SubcategoryType.getType(subcat.getType());
        this.metered = StringUtils.testIntegerTruth(subcat.getMetered());
        this.parent = parent;
        this.description = subcat.getDescription();
    }

    public BaseSubcategory(Category parent, Subcategory master, Subcategory subordinate) {
        super(master, subordinate);
        // Paths from both sides are concatenated, master first, rather than one side being chosen,
        // so the merged subcategory carries both sides' feeds.
        ImmutableList<String> feedPaths = new ImmutableList.Builder<String>()
                .addAll(master.get())
                .addAll(subordinate.get())
                .build();
        this.pathContainer = new FeedPathContainer(feedPaths);
        // A mask of zero or less means the subordinate lists no devices, so the master's mask is
        // kept. The type falls back the same way when the subordinate's is UNKNOWN.
        this.supportedDevices = (subordinate.getSupportedDevices() <= 0)? master.getSupportedDevices(): subordinate.getSupportedDevices();
        this.type = SubcategoryType.UNKNOWN.equals(subordinate.getSubcategoryType())? master.getSubcategoryType(): subordinate.getSubcategoryType();
        this.metered = master.isMetered() || subordinate.isMetered();
        this.parent = parent;
        this.description = Strings.isNullOrEmpty(subordinate.getDescription())? master.getDescription(): subordinate.getDescription();
    }

    @SupportTag
    @Override
    public int getSupportedDevices() {
        return supportedDevices;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        return type;
    }

    @Override
    public boolean isMetered() {
        return metered;
    }

    @Override
    public Category getParent() {
        return parent;
    }

    @Nullable
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean supportsDevice(@SupportTag String deviceName) {
        // Any name other than the three known devices returns false. For example, a mask of 6
        // supports android (6 & 2) and ipad (6 & 4) but not iphone, since 6 & 1 is 0.
        boolean result = false;
        // Device bits: 1 = iphone, 2 = android, 4 = ipad
        if ("android".equals(deviceName)){
            if((supportedDevices & 2) != 0)
                result = true;
            else
                result = false;
        }else if ("iphone".equals(deviceName)){
            if((supportedDevices & 1) != 0)
                result = true;
            else
                result = false;
        }else if ("ipad".equals(deviceName)){
            if((supportedDevices & 4) != 0)
                result = true;
            else
                result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        return super.toStringHelper(this)
                .add("paths", get())
                .add("pathHash", getHashCodeForSet())
                .add("supportedDevices", getSupportedDevices())
                .add("type",getSubcategoryType())
                .add("metered", isMetered())
                .toString();
    }

    @Override
    public Set<String> get() {
        return pathContainer.get();
    }

    @Override
    public String getHashCodeForSet() {
        return pathContainer.getHashCodeForSet();
    }

    public static int convertDevicesToMask(List<String> devices){
        // Names are matched exactly and case-sensitively, and duplicates or unknown names add
        // nothing. For example, ["android", "ipad"] gives 2 | 4 = 6, and an empty list gives 0.
        int maskValue = 0;
        if(!devices.isEmpty()) {
            if (devices.contains("iphone")) {
                maskValue |= 1;
            }
            if (devices.contains("android")) {
                maskValue |= 2;
            }
            if (devices.contains("ipad")) {
                maskValue |= 4;
            }
        }
        return maskValue;
    }
}
