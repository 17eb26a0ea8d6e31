/*
 * Gson shape of a subcategory: the raw type id, a path, extra merge paths, a metered flag, device
 * names and a description, on top of whatever ContentStructureElementData declares.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SubcategoryData extends ContentStructureElementData {
    @Expose
    @SerializedName("subcategory_type_id")
    private String type;
    @Expose
    private String path;
    /**
     * Defaults to an immutable empty list when the key is absent, as devices does for the Device
     * key.
     */
    @Expose
    private List<String> mergePaths = Collections.emptyList();
    @Expose
    private String metered;

    @Expose
    @SerializedName("Device")
    private List<String> devices = Collections.emptyList();
    @Expose
    private String description;

    public String getPath() {
        return path;
    }

    public List<String> getMergePaths() {
        return mergePaths;
    }

    public List<String> getDevices() {
        return devices;
    }

    /**
     * Returns the raw id string; SubcategoryType.getType can turn it into a constant, with UNKNOWN
     * for unmatched values.
     */
    public String getType() {
        return type;
    }

    /**
     * Kept as the raw string; no boolean conversion happens here.
     */
    public String getMetered() {
        return metered;
    }

    public String getDescription() {
        return description;
    }
}
