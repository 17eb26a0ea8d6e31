/*
 * Always-wide alert entry for a live tile. The id and Remover are fixed at construction, while the
 * LiveTileAlert is attached or cleared later through setAlert. removeSelf passes this instance to
 * the Remover.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.obdaro.mlndata.alerts.LiveTileAlert;

public class LiveTileStreamData implements AlertStreamData
{
  private final Remover remover;
  private final String id;

  /**
   * Null until setAlert is called.
   */
  @Nullable
  private LiveTileAlert alert = null;

  public LiveTileStreamData(Remover remover, String id)
  {
    this.remover = remover;
    this.id = id;
  }

  @Nullable
  public LiveTileAlert getAlert()
  {
    return alert;
  }

  public void setAlert(@Nullable LiveTileAlert alert)
  {
    this.alert = alert;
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

  @Override
  public void removeSelf()
  {
    remover.remove(this);
  }

  @Override
  public String toString()
  {
    // Adds no fields, so the output names only the type.
    return StreamDataUtils.toStringHelper(this).toString();
  }
}
