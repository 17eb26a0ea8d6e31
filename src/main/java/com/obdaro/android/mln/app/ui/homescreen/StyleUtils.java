/*
 * Helper that places a stream item at a target index, or at the end when the list is too short.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;

import java.util.List;

public class StyleUtils {
    /**
     * A position equal to or past the size appends; a negative position still takes the insert
     * branch, which throws IndexOutOfBoundsException.
     */
    public static void insertOrAppendStreamData(List<StreamData> container, StreamData toInsert, int position){
        int containerSize = container.size();
        if(position < containerSize){
            container.add(position, toInsert);
        } else {
            container.add(toInsert);
        }
    }
}
