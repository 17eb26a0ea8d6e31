/*
 * Opens an audio signal by building a single playlist from the audio and image media of every
 * article in a list. Playback starts at the target article's entry number index. getIntent builds
 * the playlist and wraps it in a play intent for StreamingAudioService, returning absent when
 * there is nothing to play. handleIntent then starts that service. The start position is an offset
 * into the whole combined playlist, not just the target article's entries.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.radio.PlayableAudioEntries;
import com.obdaro.android.mln.radio.PlayableAudioEntry;
import com.obdaro.android.mln.radio.StreamingAudioService;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpenAudio extends OpenSignal {

  private final int index;

  public OpenAudio(int tgtIndex) {
    this.index = tgtIndex;
  }

  @Override
  public Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                    Article rArticle, @Nullable ImmutableList<Article> articleList) {
    // A null list is treated as empty, so getPlaylist falls back to playing only the target
    // article.
    if(articleList == null) {
      articleList = ImmutableList.of();
    }
    AudioPlaylist playlist = getPlaylist(parentSubCat, rArticle, articleList);
    Optional<Intent> oIntent = Optional.absent();
    // No intent is made when the playlist is empty or no valid start position was found, even
    // after the fallback in getPlaylist.
    if(playlist.getEntries().size() > 0 && playlist.getIndex() != AudioPlaylist.INVALID_INDEX) {
      Intent intent = StreamingAudioService.newPlayIntent(
          context, playlist.getEntries(), playlist.getIndex());
      oIntent = Optional.of(intent);
    }
    return oIntent;
  }

  /**
   * Concatenates each article's entries in list order and matches the target by GUID. Example:
   * article A with 2 entries, then target T with 3 entries, index 1: A adds 2 entries, T sets the
   * start to 2+1=3, and the playlist has 5 entries.
   */
  public AudioPlaylist getPlaylist(Subcategory parentSubCat, Article tgtArticle, List<Article> rAllAudio) {
    List<Article> articleList = (rAllAudio == null || rAllAudio.isEmpty()) ?
        ImmutableList.of(tgtArticle) : rAllAudio;

    String targetGuid = tgtArticle.getGuid();
    AudioPlaylist pl = new AudioPlaylist();
    for(Article article : articleList) {
      List<PlayableAudioEntry> entries = getEntriesFromArticle(parentSubCat, article);
      // If the target GUID appears more than once, each in-range match overwrites the start index,
      // so the last one wins.
      if(targetGuid.equals(article.getGuid())) {
        pl.add(entries, index);
      } else {
        pl.add(entries);
      }
    }
    // If the target was not in the list, or index was beyond its entries, the playlist is rebuilt
    // from the target alone; the index may still stay invalid.
    if(pl.getIndex() == AudioPlaylist.INVALID_INDEX) {
      pl = new AudioPlaylist();
      pl.add(getEntriesFromArticle(parentSubCat, tgtArticle), index);
    }
    return pl;
  }

  /**
   * Gets the playable audio entries from this content
   *
   * @param parent       The subcategory the article belongs to
   * @param article      The article to pull from
   * @return The entries referring to the article's audio
   */
  private List<PlayableAudioEntry> getEntriesFromArticle(Subcategory parent, Article article) {
    // Copies the article's audio and image media into an immutable list before parsing them into
    // playable entries, tagged with the article's title and author.
    List<MediaItem> mediaItems = ImmutableList.copyOf(article.getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.IMAGE));
    return PlayableAudioEntries.parseFromMediaItems(parent, article.getTitle(), article.getAuthor(), mediaItems);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    context.startService(intent);
  }

  private static class AudioPlaylist {

    public static final int INVALID_INDEX = -1;
    private int index = INVALID_INDEX;
    private ArrayList<PlayableAudioEntry> entries = new ArrayList<>(10);

    public void add(Collection<PlayableAudioEntry> newEntries) {
      entries.addAll(newEntries);
    }

    public void add(Collection<PlayableAudioEntry> newEntries, int playIndex) {
      // A play index past the end of these entries leaves the start index unchanged; the entries
      // are still appended.
      if(playIndex >= newEntries.size()) {
        add(newEntries);
        return;
      }
      // The offset is taken before appending, so entries.size() is the position where the first
      // new entry will land.
      this.index = entries.size() + playIndex;
      add(newEntries);
    }

    public int getIndex() {
      return index;
    }

    public ArrayList<PlayableAudioEntry> getEntries() {
      return entries;
    }
  }
}
