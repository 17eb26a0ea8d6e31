package com.obdaro.android.mln.app.ui.stream.data;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;

/**
 * Stream entries that are both Spannable and Removable; declares nothing of its own.
 */
public interface AlertStreamData extends StreamData, StreamData.Spannable, StreamData.Removable
{
}
