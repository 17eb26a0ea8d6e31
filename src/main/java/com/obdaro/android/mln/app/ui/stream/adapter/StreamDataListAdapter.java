/*
 * Keeps an ordered list of cells built from stream data and serves them by position to the base
 * adapter, whose add, remove, move and replace calls edit that list directly.
 */
package com.obdaro.android.mln.app.ui.stream.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A StreamAdapter class backed by a List of cells
 */
public class StreamDataListAdapter extends StreamAdapter {
    private List<Cell> cellList = new ArrayList<>();

    public StreamDataListAdapter(final List<Extension> extensions) {
        super(extensions);
    }

    public void addData(final int position, final StreamData data) {
        final Cell cell = createCell(data);
        cellList.add(position, cell);
    }

    public void removeData(final int position) {
        cellList.remove(position);
    }

    /**
     * Removal happens first, so "to" indexes the shortened list; moving 0 to 2 in [a,b,c] gives
     * [b,c,a].
     */
    public void moveData(final int from, final int to) {
        final Cell cell = cellList.remove(from);
        cellList.add(to, cell);
    }

    public void setData(final List<StreamData> dataList) {
        cellList.clear();
        final List<Cell> cells = createCellsFromList(dataList);
        cellList.addAll(cells);
    }

    @Override
    public Cell getCell(int position) {
        return cellList.get(position);
    }

    @Override
    public int getItemCount() {
        return cellList.size();
    }
}
