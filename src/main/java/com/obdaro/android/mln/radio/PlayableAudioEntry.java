/*
 * Holds the URLs, author, title and category labels of one playable audio stream, and carries them
 * between Android components as a Parcelable. An entry is built either from a Subcategory, which
 * supplies both category and subcategory labels, or from eight plain strings, which is also how
 * CREATOR rebuilds it.
 */
package com.obdaro.android.mln.radio;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

public class PlayableAudioEntry implements Parcelable {
    public static final Creator<PlayableAudioEntry> CREATOR = new Creator<PlayableAudioEntry>() {
        @Override
        public PlayableAudioEntry createFromParcel(final Parcel parcel) {
            final String audio = parcel.readString();
            final String image = parcel.readString();
            final String author = parcel.readString();
            final String title = parcel.readString();
            final String catId = parcel.readString();
            final String catName = parcel.readString();
            final String subcatId = parcel.readString();
            final String subcatName = parcel.readString();
            return new PlayableAudioEntry(audio, image, author, title, catId, catName, subcatId, subcatName);
        }

        @Override
        public PlayableAudioEntry[] newArray(final int size) {
            return new PlayableAudioEntry[size];
        }
    };
    public final String audioUrl;
    public final String imageUrl;
    public final String author;
    public final String title;
    public final String categoryId;
    public final String categoryName;
    public final String subCatId;
    public final String subCatName;

    public PlayableAudioEntry(
            final String audioUrl, final String imageUrl, final String author,
            final String title, @NonNull final Subcategory subcat) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        // The category labels come from the subcategory's parent, so the subcategory must have
        // one.
        final Category category = subcat.getParent();
        this.categoryId = category.getId();
        this.categoryName = category.getName();
        this.subCatId = subcat.getId();
        this.subCatName = subcat.getName();
    }

    public PlayableAudioEntry(
            final String audioUrl, final String imageUrl, final String author, final String title,
            final String categoryId, final String categoryName, final String subCatId, final String subCatName) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.author = author;
        this.title = title;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.subCatId = subCatId;
        this.subCatName = subCatName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayableAudioEntry)) {
            return false;
        }

        PlayableAudioEntry lhs = (PlayableAudioEntry) o;
        return (this.audioUrl == null ?
                lhs.audioUrl == null : this.audioUrl.equals(lhs.audioUrl))
                & (this.imageUrl == null ?
                lhs.imageUrl == null : this.imageUrl.equals(lhs.imageUrl))
                & (this.title == null ?
                lhs.title == null : this.title.equals(lhs.title));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeString(audioUrl);
        parcel.writeString(imageUrl);
        parcel.writeString(author);
        parcel.writeString(title);
        parcel.writeString(categoryId);
        parcel.writeString(categoryName);
        parcel.writeString(subCatId);
        parcel.writeString(subCatName);
    }
}
