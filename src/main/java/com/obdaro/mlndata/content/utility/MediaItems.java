/*
 * Holds a Guava predicate that keeps the media items of one type.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Predicate;

public enum MediaItems {
    ;

    public static class MediaItemOfTypePredicate implements Predicate<MediaItem> {
        private final MediaItem.MediaType type;

        public MediaItemOfTypePredicate(MediaItem.MediaType type) {
            this.type = type;
        }

        @Override
        public boolean apply(MediaItem input) {
            // A null input is rejected instead of being dereferenced. A null type matches nothing,
            // since an item's type is never null.
            return input != null && type == input.getType();
        }
    }
}
