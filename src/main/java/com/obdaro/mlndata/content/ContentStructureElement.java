package com.obdaro.mlndata.content;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface ContentStructureElement extends Serializable, Comparable<ContentStructureElement> {

    @NotNull
    String getId();

    String getName();

    int getOrder();

    boolean isLive();

    /**
     * location of the "playlist" image for a category or subcategory
     */

    String getImageUrl();

}
