package com.obdaro.android.mln.app.ui.stream.adapter.preparable;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Preconditions.checkState;

/**
 * Implements the behavior of holding a list of cells in the background for prep and then forwarding
 * just the initialized cells to an adapter that needs them.
 * This is NOT an actual thread safe list and must be called from the UI thread all the time.
 */
public class PrepareCellList<C extends PrepareCellList.PrepCell>
{
  private static final int NOT_IN_ADAPTER = -1;

  /**
   * A cell that may require prep
   */
  public interface PrepCell
  {
    public Optional<Preparable> getPreparable();
  }

  private static class CellState<C extends PrepCell>
  {
    static final int WAITING_FOR_PREPARE = 0;
    static final int PREPARING = 1;
    static final int PREPARED = 2;
    static final int SHOWN = 3;

    final C cell;
    int state;

    public CellState(C cell)
    {
      this.cell = cell;
      resetState();
    }

    void resetState()
    {
      // Cells without a preparable start PREPARED, so the cursor shows them without a prep step.
      if (cell.getPreparable().isPresent()) {
        state = WAITING_FOR_PREPARE;
      }
      else {
        state = PREPARED;
      }
    }
  }

  /**
   * Defines the operations that need to be shared between this class and the RecyclerView.Adapter that you want to use it with.
   * Once a cell is prepared and shown in an adapter, these methods can be called, but not before that.
   */
  public interface Adapter<C extends PrepCell>
  {
    /**
     * Resets the adapter to its default state with no cells.
     */
    public void clearCells();

    /**
     * Shows a cell to the user. The cell needs to either be prepared at this point or not need a prep.
     * These must be adapter index positions.
     */
    public void showCell(int adapterPosition, C cell);

    /**
     * Hides a cell from the user. This is only called after a cell has been shown and before it's removed.
     * These must be adapter index positions.
     */
    public void hideCell(int adapterPosition);

    /**
     * Wraps RecyclerView.Adapter call
     */
    public void notifyChanged();

    /**
     * Wraps RecyclerView.Adapter call
     */
    public void notifyInserted(int adapterPosition);

    /**
     * Wraps RecyclerView.Adapter call
     */
    public void notifyRemoved(int adapterPosition);

    /**
     * A way to access the list state, this needs to mirror exactly what's actually shown to the user
     */
    public int getItemCount();
  }

  private final Adapter<C> adapter;
  private final List<CellState<C>> masterList = new ArrayList<>();
  /**
   * Index of the first cell the in-order walk has not settled yet. Every cell before it is either
   * shown or was backgrounded while it prepared, and backgrounded cells are shown in place once
   * they finish.
   */
  private int cursorPosition = 0;
  /**
   * While this list is initialized, do we tell the adapter if a cell has been modified
   */
   private boolean notifyOnChange = true;

  /**
   * Creates a prepping master list linked to a specific adapter.
   * This will clear the cells that may currently exist on the adapter.
   */
  public PrepareCellList(Adapter<C> adapter)
  {
    adapter.clearCells();
    this.adapter = adapter;
  }

  /**
   * Initialize the list with a valid set of cells
   */
  public void setCells(List<C> cellList)
  {
    // Cancel first so that pending callbacks see a non-PREPARING state and are ignored once the
    // list is rebuilt.
    for (CellState<C> oldState : masterList) {
      if (oldState.state == CellState.PREPARING) {
        cancelPrepare(oldState);
      }
    }
    adapter.clearCells();
    masterList.clear();
    cursorPosition = 0;

    for (C cell : cellList) {
      final CellState<C> state = new CellState<>(cell);
      masterList.add(state);
    }

    // Silence per-cell insert notifications during the bulk fill. The single notifyChanged below
    // covers them all.
    setNotifying(false);
    updateCursor();
    setNotifying(true);
    adapter.notifyChanged();
  }

  /**
   * Add cell to the list, this will preserve the cell location if it has been prepped already
   */
  public void add(int position, C cell)
  {
    final CellState<C> state = new CellState<>(cell);
    masterList.add(position, state);
    // The cursor has already passed this slot and will not revisit it, so prepare or show the cell
    // here.
    if (position < cursorPosition) {
      if (cell.getPreparable().isPresent()) {
        prepareCell(state);
      }
      else {
        showCell(position);
      }
    }

    updateCursor();
  }

  /**
   * Change the underlying cell data in the list, this will attempt to prevent reloading the cell from the prepping again.
   */
  public void changeData(int position, C newCellData)
  {
    // Hide and re-add quietly so that the swap reaches the adapter as one change rather than a
    // remove plus an insert.
    setNotifying(false);
    final CellState<C> oldState = masterList.get(position);
    boolean oldCellNotification = false;

    if (oldState.state == CellState.PREPARING) {
      cancelPrepare(oldState);
    }
    else if (oldState.state == CellState.SHOWN) {
      hideCell(position);
      oldCellNotification = true;
    }

    masterList.remove(position);
    add(position, newCellData);
    setNotifying(true);

    // Send a natural change if the cell was shown now or before
    if (oldCellNotification || masterList.get(position).state == CellState.SHOWN) {
      adapter.notifyChanged();
    }
  }

  /**
   * Removes the cell from the list and un-shows it if it has already been added
   */
  public void remove(int position)
  {
    final CellState target = masterList.get(position);
    if (CellState.SHOWN == target.state) {
      hideCell(position);
    }
    else if (CellState.PREPARING == target.state) {
      cancelPrepare(target);
    }

    masterList.remove(position);
    // Keep the cursor on the same cell after the list shifts left.
    if (position < cursorPosition) {
      cursorPosition--;
    }
    updateCursor();
  }

  public C getCell(int position)
  {
    return masterList.get(position).cell;
  }

  protected int getCursorPosition()
  {
    return cursorPosition;
  }

  private void skipCellPrep(final CellState cellState)
  {
    final int skipIndex = masterList.indexOf(cellState);
    checkState(skipIndex > -1, "Cell asked to be skipped but isn't in the master list");
    // Only the cell blocking the cursor moves it on. The cell stays PREPARING, so its later
    // completion shows it where it sits, behind the cursor.
    if (skipIndex == cursorPosition) {
      cursorPosition++;
      updateCursor();
    }
  }

  private void completePrepare(final CellState cellState)
  {
    final int preparedIndex = masterList.indexOf(cellState);
    checkState(preparedIndex > -1, "Cell was marked prepared but isn't in the master list");
    cellState.state = CellState.PREPARED;
    // Behind the cursor the cell is shown at once. Otherwise the cursor shows it when it arrives.
    if (preparedIndex < cursorPosition) {
      showCell(preparedIndex);
    }
    else {
      // Check the cell state we just changed for the cursor
      updateCursor();
    }
  }

  private void setNotifying(final boolean notifying)
  {
    notifyOnChange = notifying;
  }

  private void updateCursor()
  {
    while (cursorPosition < masterList.size()) {
      final CellState searchCell = masterList.get(cursorPosition);
      switch (searchCell.state) {
        case CellState.WAITING_FOR_PREPARE:
          prepareCell(searchCell);
          break; // Once we prep a cell, we have to stop looking
        case CellState.PREPARED:
          showCell(cursorPosition);
          break;
        case CellState.SHOWN:
          // This satisifies the actual search part of the loop
          break;
      }

      // Re-read after the switch. prepareCell leaves the cell PREPARING, which has to stop the
      // cursor on it so later cells wait their turn. Prepared or shown cells let the cursor move
      // on.
      final CellState nextCheck;
      if (cursorPosition < masterList.size()) {
        nextCheck = masterList.get(cursorPosition);
      }
      else {
        nextCheck = null;
      }

      if (nextCheck == null || nextCheck.state == CellState.PREPARING) {
        return;
      }

      cursorPosition++;
    }
  }

  private void prepareCell(final CellState cellState)
  {
    final Preparable preparable = cellState.cell.getPreparable().get();
    cellState.state = CellState.PREPARING;
    preparable.prepare(new Preparable.PrepListener() {
      @Override
      public void onPrepBackgrounded()
      {
        // Callbacks are dropped unless the cell is still PREPARING. Cancelling, hiding or
        // replacing a cell changes its state, so late callbacks do nothing.
        if (cellState.state == CellState.PREPARING) {
          skipCellPrep(cellState);
        }
      }

      @Override
      public void onPrepComplete()
      {
        if (cellState.state == CellState.PREPARING) {
          completePrepare(cellState);
        }
      }
    });
  }

  private void cancelPrepare(final CellState cellState)
  {
    final Preparable preparable = cellState.cell.getPreparable().get();
    cellState.state = CellState.WAITING_FOR_PREPARE;
    preparable.cancelPrepare();
  }

  private void showCell(int masterIndex)
  {
    final CellState<C> cellState = masterList.get(masterIndex);
    checkState(CellState.PREPARED == cellState.state, "Unable to show cell that isn't already prepared");

    int adapterIndex = getAdapterPosition(masterIndex);

    if (adapterIndex == NOT_IN_ADAPTER) {
      adapterIndex = adapter.getItemCount();
    }
    cellState.state = CellState.SHOWN;
    adapter.showCell(adapterIndex, cellState.cell);
    if (notifyOnChange) {
      adapter.notifyInserted(adapterIndex);
    }
  }

  private void hideCell(int masterIndex)
  {
    final CellState cellState = masterList.get(masterIndex);
    checkState(CellState.SHOWN == cellState.state, "Unable to hide a cell that isn't already in the adapter");

    final int adapterIndex = getAdapterPosition(masterIndex);

    checkState(adapterIndex != NOT_IN_ADAPTER, "Unable to hide a cell that isn't in the adapter");

    // Returns the cell to WAITING_FOR_PREPARE or PREPARED so it can be prepared and shown again.
    cellState.resetState();
    adapter.hideCell(adapterIndex);
    if (notifyOnChange) {
      adapter.notifyRemoved(adapterIndex);
    }
  }

  private int getAdapterPosition(int masterPosition)
  {
    // Adapter slot equals the number of shown cells before this one. For example, with states
    // SHOWN, PREPARING, SHOWN, the fourth cell maps to adapter position 2.
    int adapterPosition = 0;
    for (int i = 0; i < masterPosition; i++) {
      if (CellState.SHOWN == masterList.get(i).state) {
        adapterPosition++;
      }
    }
    // A slot at or past the adapter's count is reported as absent. showCell then appends at
    // getItemCount and hideCell refuses it.
    if (adapterPosition >= adapter.getItemCount()) {
      adapterPosition = NOT_IN_ADAPTER;
    }
    return adapterPosition;
  }
}
