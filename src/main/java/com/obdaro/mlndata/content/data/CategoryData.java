/*
 * Holds one category as Gson maps it from JSON under the serialized names. The type stays a raw
 * string, and keys absent from the JSON keep the field defaults.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class CategoryData extends ContentStructureElementData {
    /**
     * The default "-1" matches the interface's TYPE_UNKNOWN value.
     */
    @Expose
    @SerializedName("category_type_id")
    private String type = "-1";
    
    @Expose
    @SerializedName("do_app_app_id")
    public String doAppAppId;
    
    @Expose
    @SerializedName("Subcategory")
    public List<SubcategoryData> subcategories = Collections.emptyList();

    public String getType() {
        return type;
    }

    public String getDoAppAppId() {
        return doAppAppId;
    }

    public List<SubcategoryData> getSubcategories() {
        return subcategories;
    }
}
