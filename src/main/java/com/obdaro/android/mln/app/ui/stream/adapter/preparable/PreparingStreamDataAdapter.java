/*
 * Presents stream cells through a two-stage list. Every cell built from StreamData goes into
 * prepareList, in raw stream order. cellList holds only the cells that have been passed to
 * showCell, at their adapter positions. The prepareList is built with this adapter as its
 * PrepareCellList.Adapter, and its callbacks keep cellList and the item notifications in step.
 * getItemCount and getCell(int) read only cellList, so a cell counts as an item only once it has
 * been shown.
 */
package com.obdaro.android.mln.app.ui.stream.adapter.preparable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps all the normal behavior of the stream data adapter but adds in extra
 * behavior picked up from queuing up the prep work for each preparable cell
 */
public class PreparingStreamDataAdapter extends StreamAdapter implements PrepareCellList.Adapter<PreparingStreamDataAdapter.CellContainer>
{
  /**
   * Wraps a Cell so PrepareCellList can hold it and ask whether it has prep work.
   */
  public static class CellContainer implements PrepareCellList.PrepCell
  {
    final Cell cell;

    public CellContainer(Cell cell)
    {
      this.cell = cell;
    }

    @Override
    public Optional<Preparable> getPreparable()
    {
      final Optional<Preparable> result;
      // The presenter decides: if it implements Preparable it is returned as the prep work,
      // otherwise the result is absent and the cell has nothing to prepare.
      if (cell.getPresenter() instanceof Preparable) {
        result = Optional.of((Preparable) cell.getPresenter());
      }
      else {
        result = Optional.absent();
      }
      return result;
    }
  }

  /**
   * Shown cells indexed by adapter position; only clearCells, showCell and hideCell change it.
   */
  private final List<Cell> cellList = new ArrayList<>();
  private final PrepareCellList<CellContainer> prepareList = new PrepareCellList<>(this);

  public PreparingStreamDataAdapter(List<Extension> extensionList)
  {
    super(extensionList);
  }

  public void addData(int position, StreamData streamData)
  {
    final Cell cell = createCell(streamData);

    prepareList.add(position, new CellContainer(cell));
  }

  public void changeData(int position, StreamData streamData)
  {
    final Cell cellData = createCell(streamData);
    prepareList.changeData(position, new CellContainer(cellData));
  }

  public void removeData(int position)
  {
    prepareList.remove(position);
  }

  public void setData(List<StreamData> newData)
  {
    // Builds the whole replacement list in the order createCellsFromList returns, then hands it
    // over in one setCells call.
    final ImmutableList.Builder<CellContainer> cellListBuilder = ImmutableList.builder();
    for (Cell cell : createCellsFromList(newData)) {
      cellListBuilder.add(new CellContainer(cell));
    }
    prepareList.setCells(cellListBuilder.build());
  }

  /**
   * This adapter can operate from either the raw cell data or from the prepared cell data
   */
  public Cell getCell(int position, boolean preparedPosition)
  {
    final Cell result;
    // The two positions can differ: if raw cell 0 is not yet shown, raw position 1 may sit at
    // adapter position 0. True indexes shown cells, false indexes the raw list.
    if (preparedPosition) {
      result = cellList.get(position);
    }
    else {
      final CellContainer cellContainer = prepareList.getCell(position);
      result = cellContainer.cell;
    }
    return result;
  }

  @Override
  public void clearCells()
  {
    cellList.clear();
  }

  @Override
  public void showCell(int adapterPosition, CellContainer cell)
  {
    // Inserting shifts every later shown cell up by one, matching notifyItemInserted for that
    // position.
    cellList.add(adapterPosition, cell.cell);
  }

  @Override
  public void hideCell(int adapterPosition)
  {
    cellList.remove(adapterPosition);
  }

  @Override
  public void notifyChanged()
  {
    notifyDataSetChanged();
  }

  @Override
  public void notifyInserted(int adapterPosition)
  {
    notifyItemInserted(adapterPosition);
  }

  @Override
  public void notifyRemoved(int adapterPosition)
  {
    notifyItemRemoved(adapterPosition);
  }

  @Override
  public int getItemCount()
  {
    // Counts shown cells only, not every raw cell.
    return cellList.size();
  }

  @Override
  public Cell getCell(int position)
  {
    return cellList.get(position);
  }
}
