/*
 * Holds the fields shared by categories and subcategories: id, name, display order, image URL and
 * live flag. It is built either from raw element data, parsing order and live from strings, or by
 * merging a master and a subordinate element that have the same id. Elements sort by order, then
 * by id.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.ContentStructureElement;
import com.obdaro.mlndata.content.data.ContentStructureElementData;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;

import org.jetbrains.annotations.NotNull;

public abstract class BaseContentStructureElement implements ContentStructureElement {
    private String id;
    private String name;
    private int order;
    private String image;
    private boolean live;

    protected BaseContentStructureElement(ContentStructureElementData element) {
        // The id is required, so a null id fails here with NullPointerException before any field
        // is set.
        Preconditions.checkNotNull(element.getId());
        this.id = element.getId();
        this.name=element.getName();
        // A missing order becomes -1, and an order string that is not a number makes parseInt
        // throw NumberFormatException.
        this.order=Integer.parseInt(MoreObjects.firstNonNull(element.getOrder(), "-1"));
        this.image=element.getImage();
        this.live=StringUtils.testIntegerTruth(element.getLive());
    }

    protected BaseContentStructureElement(ContentStructureElement master, ContentStructureElement subordinate) {
        Preconditions.checkNotNull(master);
        Preconditions.checkNotNull(subordinate);
        // Merging is only allowed between two elements with equal ids, and otherwise throws
        // IllegalArgumentException.
        Preconditions.checkArgument(master.getId().equals(subordinate.getId()));
        this.id = master.getId();
        name = Strings.isNullOrEmpty(subordinate.getName())? master.getName() : subordinate.getName();
        // Subordinate values win unless they are unset, meaning an empty name or image or a
        // negative order. For example, subordinate order -1 with master order 3 gives 3. The
        // result is live if either side is live.
        order = subordinate.getOrder() < 0? master.getOrder() : subordinate.getOrder();
        image = Strings.isNullOrEmpty(subordinate.getImageUrl())? master.getImageUrl(): subordinate.getImageUrl();
        live = master.isLive() || subordinate.isLive();
    }

    protected MoreObjects.ToStringHelper toStringHelper(ContentStructureElement object) {
        return MoreObjects.toStringHelper(object)
            .add("id", getId())
            .add("name", getName())
            .add("order", getOrder())
            .add("image", getImageUrl())
            .add("live", isLive());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public String getImageUrl() {
        return image;
    }

    @Override
    public int compareTo(@NotNull ContentStructureElement another) {
        // Sorts ascending by order and breaks ties by id, so elements with equal order still get a
        // fixed sequence.
        return ComparisonChain.start()
                .compare(getOrder(), another.getOrder())
                .compare(getId(), another.getId())
                .result();
    }
    @Override
    public int hashCode(){
        return getId().hashCode();
    }
}
