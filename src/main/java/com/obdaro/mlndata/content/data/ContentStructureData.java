/*
 * Top-level JSON payload, with the app header under "DoAppApp" and the categories under
 * "Category". An absent category list stays empty, while an absent header stays null.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class ContentStructureData {

    @Expose
    @SerializedName("DoAppApp")
    private AppData header;
    @Expose
    @SerializedName("Category")
    private List<CategoryData> categories = Collections.emptyList();

    public AppData getHeader() {
        return header;
    }

    public List<CategoryData> getCategories() {
        return categories;
    }
}
