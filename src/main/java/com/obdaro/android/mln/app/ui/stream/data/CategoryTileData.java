/*
 * Tile data for a category. fromCategory takes the category's name, plus the description and image
 * of its first subcategory, and targets a nav URI built from the category id. The tile is always
 * flexible, so its wide flag can be changed through setWide, and that flag is part of the id.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;

public class CategoryTileData implements StreamData, StreamData.Flexible
{
  public static CategoryTileData fromCategory(Category cat, boolean wideMode)
  {
    final String catName = cat.getName();
    // Only the first subcategory is read, so a category with an empty subcategory list cannot
    // become a tile.
    final Subcategory subCat = cat.getSubcategories().get(0);
    final String subCatDesc = subCat.getDescription();
    final String subCatImage = subCat.getImageUrl();
    final MlnUri targetUri = new MlnNavUri(cat.getId());
    return new CategoryTileData(catName, subCatDesc, subCatImage, targetUri, wideMode);
  }

  private final String title;
  private final String description;
  private final String imageUrl;
  private final MlnUri targetUri;
  private boolean wideMode;

  public CategoryTileData(String title, String description, String imageUrl, MlnUri targetUri, boolean wideMode)
  {
    this.title = title;
    this.imageUrl = imageUrl;
    this.description = description;
    this.targetUri = targetUri;
    this.wideMode = wideMode;
  }

  @Override
  public String getId()
  {
    // Appends "true" or "false" to the URI string, so one target yields different ids in wide and
    // narrow mode, and setWide changes getId.
    return targetUri.toString() + wideMode;
  }

  @Override
  public boolean isWide()
  {
    return wideMode;
  }

  @Override
  public boolean isFlexible()
  {
    return true;
  }

  @Override
  public void setWide(boolean wide)
  {
    wideMode = wide;
  }

  public String getTitle()
  {
    return title;
  }

  @Nullable
  public String getDescription()
  {
    return description;
  }

  public String getImageUrl()
  {
    return imageUrl;
  }

  public MlnUri getTargetUri()
  {
    return targetUri;
  }

  @Override
  public String toString()
  {
    return StreamDataUtils.toStringHelper(this)
        .add("title", getTitle())
        .add("target", getTargetUri())
        .toString();
  }
}
