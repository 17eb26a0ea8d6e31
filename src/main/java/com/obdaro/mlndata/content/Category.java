package com.obdaro.mlndata.content;

import java.util.List;

public interface Category extends ContentStructureElement {

    /**
     * Contains the typeID from the backend indicating what kind of category this is.
     */
    @CategoryType
    int getType();

    String getDoAppAppId();

    List<Subcategory> getSubcategories();

    @interface CategoryType {

    }

    int TYPE_UNKNOWN = -1;
    int TYPE_REGULAR = 1;
    int TYPE_BREAKING_NEWS = 2;
    int TYPE_PUSH = 5;
}
