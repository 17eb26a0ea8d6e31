/*
 * Converts a stream of category data into Category objects in three stages. It drops unwanted
 * categories, builds each remaining category from only its kept subcategories, and then optionally
 * drops categories left empty. The Builder fixes the options at construction, so one converter can
 * be reused with Observable.compose on many streams.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

/**
 * Turns the categories of a content document into {@link Category} objects, leaving out what
 * the app can't or shouldn't show:
 * <ul>
 * <li>dead: categories and subcategories that are not live;</li>
 * <li>device types: subcategories whose "Device" list names none of the given devices;</li>
 * <li>unknown: subcategories of a type the app does not handle;</li>
 * <li>unsupported radar: radar subcategories (when the maps service is unavailable);</li>
 * <li>empty: categories left without subcategories.</li>
 * </ul>
 * The default converter filters nothing.
 */
public class CategoryConverter implements Observable.Transformer<CategoryData, Category> {

    /**
     * All Builder defaults are off and the device set is empty, so this converter drops only null
     * entries.
     */
    public static final CategoryConverter DEFAULT_CONVERTER = new Builder().build();

    private final boolean filterDead;
    private final boolean filterEmpty;
    private final Set<String> deviceTypes;
    private final boolean filterUnknown;
    private final boolean filterUnsupportedRadar;

    private CategoryConverter(Builder builder) {
        filterDead = builder.filterDead;
        filterEmpty = builder.filterEmpty;
        deviceTypes = builder.deviceTypes;
        filterUnknown = builder.filterUnknown;
        filterUnsupportedRadar = builder.filterUnsupportedRadar;
    }

    @Override
    public Observable<Category> call(Observable<CategoryData> categoryDataObservable) {
        return categoryDataObservable
                .filter(new Func1<CategoryData, Boolean>() {
                    @Override
                    public Boolean call(CategoryData categoryData) {
                        return keepCategory(categoryData);
                    }
                })
                .map(new Func1<CategoryData, Category>() {
                    @Override
                    public Category call(CategoryData categoryData) {
                        // Subcategories are filtered before the category is built, so the category
                        // holds only the kept ones and the empty check below counts exactly those.
                        return new BaseCategory(categoryData, keptSubcategories(categoryData));
                    }
                })
                .filter(new Func1<Category, Boolean>() {
                    @Override
                    public Boolean call(Category category) {
                        // With filterEmpty off every built category passes. With it on, a category
                        // is dropped if it had no subcategories or if all of them were filtered
                        // out.
                        return !filterEmpty || !category.getSubcategories().isEmpty();
                    }
                });
    }

    private boolean keepCategory(CategoryData data) {
        // A null entry is dropped whatever the flags. The live string, "1" or "0", is checked only
        // when dead filtering is on.
        return data != null && (!filterDead || StringUtils.testIntegerTruth(data.getLive()));
    }

    private List<SubcategoryData> keptSubcategories(CategoryData data) {
        // A category with no subcategory list is treated as having none, rather than failing in
        // the loop.
        final List<SubcategoryData> subcategories = MoreObjects.firstNonNull(
                data.getSubcategories(), Collections.<SubcategoryData>emptyList());
        final ImmutableList.Builder<SubcategoryData> builder = ImmutableList.builder();
        for (SubcategoryData subcategory : subcategories) {
            if (keepSubcategory(subcategory)) {
                builder.add(subcategory);
            }
        }
        return builder.build();
    }

    private boolean keepSubcategory(SubcategoryData data) {
        boolean keep = data != null;
        if (keep && filterDead) {
            keep = StringUtils.testIntegerTruth(data.getLive());
        }
        // An empty device set turns this check off. Otherwise a subcategory must list at least one
        // given device, and one with no Device list is dropped. Example: with {"android"},
        // ["iphone","android"] is kept and ["ipad"] is dropped.
        if (keep && !deviceTypes.isEmpty()) {
            keep = false;
            final List<String> devices = data.getDevices();
            if (devices != null) {
                for (String device : devices) {
                    if (deviceTypes.contains(device)) {
                        keep = true;
                        break;
                    }
                }
            }
        }
        // The type is resolved only while keep is still true, because data may be null otherwise.
        // Dropped entries get UNKNOWN, which the checks below never read since keep is already
        // false.
        final SubcategoryType type = keep ? SubcategoryType.getType(data.getType()) : SubcategoryType.UNKNOWN;
        if (keep && filterUnknown) {
            keep = type != SubcategoryType.UNKNOWN;
        }
        if (keep && filterUnsupportedRadar) {
            keep = type != SubcategoryType.RADAR;
        }
        return keep;
    }

    public static class Builder {
        private boolean filterDead;
        private boolean filterEmpty;
        /**
         * Starts empty, so device filtering is off unless filterDeviceTypes is called.
         */
        private Set<String> deviceTypes = ImmutableSet.of();
        private boolean filterUnknown;
        private boolean filterUnsupportedRadar;

        public Builder filterDead(boolean filter) {
            filterDead = filter;
            return this;
        }

        public Builder filterEmpty(boolean filter) {
            filterEmpty = filter;
            return this;
        }

        /**
         * Keep only the subcategories available on one of these devices ("android", "iphone",
         * "ipad"); no device type keeps all.
         */
        public Builder filterDeviceTypes(String... devices) {
            // Each call replaces the earlier set, and calling it with no arguments turns device
            // filtering off again.
            deviceTypes = ImmutableSet.copyOf(devices);
            return this;
        }

        public Builder filterUnknown(boolean filter) {
            filterUnknown = filter;
            return this;
        }

        public Builder filterUnsupportedRadar(boolean filter) {
            filterUnsupportedRadar = filter;
            return this;
        }

        public CategoryConverter build() {
            return new CategoryConverter(this);
        }
    }
}
