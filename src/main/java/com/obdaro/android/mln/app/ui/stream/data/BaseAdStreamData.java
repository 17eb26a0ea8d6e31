/*
 * Base for ad entries whose id and wide flag are fixed at construction. removeSelf passes this
 * instance to the Remover given at construction, which then handles the removal.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;

public abstract class BaseAdStreamData implements StreamData, StreamData.Spannable, StreamData.Removable
{

  private final Remover remover;
  private final String id;
  private boolean isWide;

  public BaseAdStreamData(Remover remover, String id, boolean wide)
  {
    this.remover = remover;
    this.id = id;
    isWide = wide;
  }

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public boolean isWide()
  {
    return isWide;
  }

  @Override
  public void removeSelf()
  {
    remover.remove(this);
  }
}
