/*
 * Featured stream entry, always wide. A Builder supplies the fixed fields: id, provider, parent
 * category, navigation URI, and an optional name, title and thumbnail. The header and story list
 * are set after construction. The story list is never null: a null passed to setStoryList becomes
 * an empty list, and any other list is stored as an immutable copy.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Data wrapper for featured-type data from a stream
 */
public class FeaturedStreamData implements StreamData, StreamData.Spannable
{
  /**
   * Collects the required fields in its constructor and the optional ones through chained setters,
   * which return the same builder.
   */
  public static class Builder
  {
    private String id;
    private FeedPathProvider feedProvider;
    private Category category;
    private MlnUri navUri;

    @Nullable
    private String name;
    @Nullable
    private String title;
    @Nullable
    private String thumbnail;

    public Builder(
        String id,
        FeedPathProvider provider,
        Category parent,
        MlnUri navUri)
    {
      this.id = id;
      this.feedProvider = provider;
      this.category = parent;
      this.navUri = navUri;
    }

    /**
     * The subcategory serves as the feed provider, and its parent is the base category. Its
     * description becomes the title and its image URL the thumbnail.
     */
    public static Builder fromSubcategory(Subcategory subcategory)
    {
      return new Builder(
          subcategory.getId(), subcategory,
          subcategory.getParent(),
          Subcategories.getUri(subcategory))
          .setName(subcategory.getName())
          .setTitle(subcategory.getDescription())
          .setThumbnail(subcategory.getImageUrl());
    }

    public Builder setName(@Nullable String name)
    {
      this.name = name;
      return this;
    }

    public Builder setTitle(@Nullable String title)
    {
      this.title = title;
      return this;
    }

    public Builder setThumbnail(@Nullable String thumbnail)
    {
      this.thumbnail = thumbnail;
      return this;
    }

    public FeaturedStreamData build()
    {
      // Copies the builder's current values, so later setter calls on the builder do not reach an
      // entry that is already built.
      return new FeaturedStreamData(this);
    }
  }

  /**
   * Data about a title within the stream
   */
  public static class Header
  {
    @Nullable
    public final MlnUri uri;
    @Nullable
    public final String title;
    @Nullable
    public final String backgroundUrl;

    public Header(MlnUri uri, @Nullable String title, @Nullable String backgroundUrl)
    {
      this.uri = uri;
      this.title = title;
      this.backgroundUrl = backgroundUrl;
    }
  }

  /**
   * Data about an individual story within this collection
   */
  public static class Story
  {
    public final String title;
    public final MlnUri uri;
    @Nullable
    public final String body;
    @Nullable
    public final String imageUrl;

    public Story(String title, MlnUri uri, @Nullable String body, @Nullable String imageUrl)
    {
      this.title = title;
      this.uri = uri;
      this.body = body;
      this.imageUrl = imageUrl;
    }
  }

  private final String id;

  @Nullable
  private final String name;
  @Nullable
  private final String title; // description
  @Nullable
  private final String thumbnail; // image url
  private final Category baseCategory;
  private final FeedPathProvider provider;
  private final MlnUri uri;

  /**
   * Null until setHeader is called.
   */
  @Nullable
  Header header = null;
  /**
   * Starts as a shared empty list and is replaced only through setStoryList.
   */
  @NonNull
  List<Story> storyList = Collections.emptyList();

  public FeaturedStreamData(final Builder builder)
  {
    this.id = builder.id;
    this.provider = builder.feedProvider;
    this.baseCategory = builder.category;
    this.uri = builder.navUri;

    this.name = builder.name;
    this.title = builder.title;
    this.thumbnail = builder.thumbnail;
  }

  public void setHeader(@Nullable Header header)
  {
    this.header = header;
  }

  public void setStoryList(@Nullable List<Story> storyList)
  {
    if (storyList == null) {
      this.storyList = Collections.emptyList();
    }
    else {
      // Guava's copyOf keeps later changes to the caller's list out of this entry and rejects null
      // elements.
      this.storyList = ImmutableList.copyOf(storyList);
    }
  }

  @Nullable
  public Header getHeader()
  {
    return header;
  }

  @NonNull
  public List<Story> getStoryList()
  {
    return storyList;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public boolean isWide()
  {
    return true;
  }

  @Nullable
  public String getName()
  {
    return name;
  }

  @Nullable
  public String getTitle()
  {
    return title;
  }

  @Nullable
  public String getThumbnail()
  {
    return thumbnail;
  }

  public Category getBaseCategory()
  {
    return baseCategory;
  }

  public FeedPathProvider getProvider()
  {
    return provider;
  }

  public MlnUri getUri()
  {
    return uri;
  }
}
