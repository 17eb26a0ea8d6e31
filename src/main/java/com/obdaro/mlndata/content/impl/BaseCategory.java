/*
 * Builds a category and its subcategory list, either from raw CategoryData or by merging two
 * categories that share an id. The data constructor wraps each raw subcategory in a
 * BaseSubcategory whose parent is this category. The merge constructor lets the subordinate's
 * values override the master's where they are set, and merges matching subcategories pairwise.
 * Common fields and ordering come from BaseContentStructureElement.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class BaseCategory extends BaseContentStructureElement implements Category {

    @CategoryType
    private int type;
    private String doAppAppId;
    private List<Subcategory> subcategories;


    /**
     * Uses the subcategories carried inside the data itself, while the two-argument form lets a
     * caller supply a different list.
     */
    public BaseCategory(CategoryData data) {
        this(data, data.getSubcategories());
    }

    public BaseCategory(CategoryData data, List<SubcategoryData> subcats) {
        super(data);
        this.type = getCategoryType(data.getType());
        this.doAppAppId = data.getDoAppAppId();
        ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        for(SubcategoryData rawSubcat : subcats){
            // Children receive this category as parent before subcategories is assigned, and
            // BaseSubcategory's constructor only stores that reference.
            builder.add(new BaseSubcategory(this, rawSubcat));
        }
        this.subcategories = builder.build();
    }

    public BaseCategory(Category master, Category subordinate) {
        super(master, subordinate);
        // A type of -1 in the subordinate means unset, so the master's type is kept. An empty or
        // null doAppAppId likewise falls back to the master's.
        type = subordinate.getType() == -1? master.getType() : subordinate.getType();
        doAppAppId = Strings.isNullOrEmpty(subordinate.getDoAppAppId())? master.getDoAppAppId() : subordinate.getDoAppAppId();
        ImmutableList.Builder<Subcategory> mergeSubcategories = ImmutableList.builder();
        List<Subcategory> subSubcategories = subordinate.getSubcategories();
        // Only the master's subcategories drive the merge. Each is paired with the subordinate
        // subcategory of the same id and merged, or kept unchanged when none matches, and
        // subcategories found only in the subordinate are not carried over.
        for(Subcategory masterSubcat : master.getSubcategories()){
            if(master.isLive()) {
                String targetId = masterSubcat.getId();
                Optional<Subcategory> oResult = Iterables.tryFind(
                        subSubcategories,
                        RxDataUtils.filterAsPredicate(Subcategories.getIdFilter(targetId))
                );
                if(oResult.isPresent()) {
                    mergeSubcategories.add(new BaseSubcategory(this, masterSubcat, oResult.get()));
                }else{
                    mergeSubcategories.add(masterSubcat);
                }
            }
        }
        subcategories = mergeSubcategories.build();
    }

    @CategoryType
    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getDoAppAppId() {
        return doAppAppId;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        //This should never actually happen
        if(subcategories==null){
            subcategories = ImmutableList.of();
        }
        return ImmutableList.copyOf(subcategories);
    }

    @Override
    public String toString() {
        return toStringHelper(this)
                .add("type", getType())
                .add("doAppAppId", getDoAppAppId())
                .add("subcategories", getSubcategories())
                .toString();
    }

    @CategoryType
    public static int getCategoryType(String typeString){

        // Maps the raw string to a type code: null, empty or "-1" give -1, "5" and "2" map to
        // themselves, and any other text, for example "3", becomes 1.
        return (Strings.isNullOrEmpty(typeString) || typeString.equals("-1"))?-1:
                typeString.equals("5")? 5:
                        typeString.equals("2")? 2: 1;
    }
}
