/*
 * Always-wide alert entry for a piece of content. The id and optional content URI are fixed at
 * construction, but the ContentAlert is attached later through setAlert. removeSelf passes this
 * instance to the Remover.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.uri.MlnUri;

public class ContentAlertStreamData implements AlertStreamData
{
  private final Remover remover;
  private final String id;
  private final
  @Nullable MlnUri contentUri;

  @Nullable
  private ContentAlert alert = null;

  public ContentAlertStreamData(Remover remover, String id, @Nullable MlnUri contentUri)
  {
    this.remover = remover;
    this.id = id;
    this.contentUri = contentUri;
  }

  @Nullable
  public MlnUri getContentUri()
  {
    return contentUri;
  }

  public void setAlert(@Nullable ContentAlert alert)
  {
    this.alert = alert;
  }

  @Nullable
  public ContentAlert getAlert()
  {
    return alert;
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
