package com.obdaro.android.mln.app.ui.stream.adapter.preparable;

import android.support.annotation.NonNull;

/**
 * Represents a view that needs a data prep call before it's actually ready to render on the screen
 */
public interface Preparable
{
  public void prepare(@NonNull PrepListener prepListener);

  public void cancelPrepare();

  public interface PrepListener
  {
    /**
     * Called when the presenter's prep has completed and the view is ready for display.
     * This method must be called on the UI thread.
     */
    public void onPrepComplete();

    /**
     * The full prep process needs to happen off of the UI thread. If this method is called, then
     * the prep must be run off the UI thread to continue. This method probably won't be called at all
     * if the prep doesn't actually need background work to run.
     */
    public void onPrepBackgrounded();
  }
}
