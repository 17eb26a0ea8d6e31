package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

/**
 * Fields shared by the categories and subcategories of content.gz / images.gz.
 */
public abstract class ContentStructureElementData {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String order;
    @Expose
    private String image;
    @Expose
    private String live;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the position as an integer string, null if absent
     */
    public String getOrder() {
        return order;
    }

    public String getImage() {
        return image;
    }

    /**
     * @return "1" when the element is published, "0" otherwise
     */
    public String getLive() {
        return live;
    }
}
