/*
 * Lays out one row of adapter-created item views, showing only as many as fit the available width
 * and spreading the leftover space by a Justification mode. notifyDataSetChanged resizes the
 * holder list to the adapter count and marks every holder dirty. onMeasure measures the children
 * in order and stops at the first one that does not fit, recording how many are visible and how
 * much width is left over. onLayout then attaches the visible holders, detaches the rest, binds
 * any dirty holder and places the views left to right, so an adapter has to be set before anything
 * is shown.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.view.MeasureUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StaticListView extends ViewGroup {
    public enum Justification {
        LEFT,
        RIGHT,
        CENTER,
        FULL,
        FULL_LEFT,
        FULL_RIGHT
    }

    public interface SimpleAdapter<VH extends Holder> {
        int getCount();

        VH createHolder(ViewGroup parent);

        void bindHolder(int position, VH holder);
    }

    /**
     * attached tracks whether itemView is a child of this view; dirty means the holder has not
     * been bound since the last data change and is rebound at the next layout.
     */
    public static class Holder {
        protected final View itemView;
        private boolean attached = false;
        private boolean dirty = true;

        public Holder(View itemView) {
            this.itemView = itemView;
        }
    }

    private Justification justify;

    /**
     * Replaced as a whole rather than edited, so loops over it are not disturbed by changes. After
     * notifyDataSetChanged it holds exactly one holder per adapter item.
     */
    private List<Holder> holders = Collections.emptyList();

    private SimpleAdapter adapter = null;

    private int visibleHolders = 0;

    private int layoutPadding = 0;
    /**
     * Leftover width that is smaller than the widest visible item, as computed in onMeasure; the
     * FULL_LEFT and FULL_RIGHT modes spread only this part between the items.
     */
    private int deadSpace = 0;

    public StaticListView(Context context) {
        this(context, null);
    }

    public StaticListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaticListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.StaticListView);
        // The justification is read from the first attribute of the StaticListView styleable as an
        // index into Justification, so the attribute's values must follow the enum order; without
        // the attribute it is LEFT.
        final int ordinal = array.getInt(0, 0);
        array.recycle();
        justify = Justification.values()[ordinal];
    }

    public void setJustify(Justification justify) {
        this.justify = justify;
        requestLayout();
    }

    /**
     * Every attached holder of the old adapter is detached, and the list is emptied, so the new
     * adapter creates all holders again instead of reusing the old ones.
     */
    public void setAdapter(SimpleAdapter _adapter) {
        if (adapter != _adapter) {
            adapter = _adapter;
            for (Holder holder : holders) {
                if (holder.attached) {
                    removeHolder(holder, false);
                }
            }
            holders = Collections.emptyList();
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (adapter == null) {
            holders = Collections.emptyList();
            removeAllViews();
        } else {
            int adapterSize = adapter.getCount();
            final int holderSize = holders.size();
            final ArrayList<Holder> mutable = new ArrayList<>(holders);
            int i;
            // Holders are only created for the count the adapter has gained; existing ones are
            // kept and rebound.
            for (i = holderSize; i < adapterSize; i++) {
                mutable.add(adapter.createHolder(this));
            }
            // Holders past the new count are detached before the list is cut to adapterSize, since
            // once dropped nothing would detach their views.
            for (i = adapterSize; i < holderSize; i++) {
                Holder holder = mutable.get(i);
                if (holder.attached) {
                    removeHolder(holder, false);
                }
            }
            holders = ImmutableList.copyOf(mutable.subList(0, adapterSize));
        }

        // Every holder is marked dirty, so visible items are rebound in the next layout even if
        // their position has not changed.
        for (Holder holder : holders) {
            holder.dirty = true;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);

        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;
        int visibleHolders = 0;
        int deadSpaceSet = 0;

        for (Holder holder : holders) {
            final View view = holder.itemView;

            // A width spec of 0 is UNSPECIFIED, so the first pass gives the child's natural width,
            // with the parent's height mode and the height minus the child's vertical margins.
            view.measure(0, MeasureSpec.makeMeasureSpec(hSize - MeasureUtils.getMarginHeight(view), hMode)); // Pick up any layout changes here

            // The second pass fixes the child at the size it chose, so its layout matches the
            // width used for the fit check.
            view.measure(MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));

            final int maxWidth = view.getMeasuredWidth() + MeasureUtils.getMarginWidth(view);
            // Items are only counted while each fits whole after the ones before it; the first one
            // that would overflow ends the row, even if a later, narrower item would fit.
            if (wMode == MeasureSpec.UNSPECIFIED || width + maxWidth <= wSize) {
                visibleHolders++;
                width += maxWidth;
                height = Math.max(height, view.getMeasuredHeight());
                deadSpaceSet = Math.max(deadSpaceSet, maxWidth);
            } else {
                break;
            }
        }

        int padding = 0;

        // The leftover space is only known under an EXACTLY width; otherwise padding stays 0 and
        // every mode lays the items out from the left with no added gaps.
        if (wMode == MeasureSpec.EXACTLY) {
            final int originalWidth = wSize;
            padding = originalWidth - width;
            width = originalWidth;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, wSize);
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, hSize);
        }

        // For example, with a width of 100 and visible items 30 and 20 wide, padding is 50 and the
        // widest item is 30, so deadSpace is 50 % 30 = 20.
        this.deadSpace = deadSpaceSet == 0 ? 0 : padding % deadSpaceSet;
        this.layoutPadding = padding;
        this.visibleHolders = visibleHolders;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Add to the view as necessary
        for (int i = 0, max = holders.size(); i < max; i++) {
            Holder holder = holders.get(i);
            // Holders are attached or detached during layout with the in-layout calls, because the
            // visible count is only known after measuring.
            if (!holder.attached && i < visibleHolders) {
                addHolder(holder, true);
            } else if (holder.attached && i >= visibleHolders) {
                removeHolder(holder, true);
            }
        }

        // n is the number of gaps between the visible items; the n != 0 checks below stop a
        // division by zero when exactly one item is visible.
        final int n = visibleHolders - 1;
        int leftHanded;
        int inBetweenMargin = 0;
        switch (justify) {
            case LEFT:
                leftHanded = 0;
                break;
            case RIGHT:
                leftHanded = layoutPadding;
                break;
            case CENTER:
                leftHanded = layoutPadding / 2;
                break;
            // With padding 50 and two visible items, the whole 50 goes between them and both outer
            // edges touch the bounds.
            case FULL:
                leftHanded = 0;
                if (n != 0) {
                    inBetweenMargin = layoutPadding / n;
                }
                break;
            // Only deadSpace is spread between items: with deadSpace 20 and two items the gap is
            // 20, and the other 30 stays at the right edge.
            case FULL_LEFT:
                leftHanded = 0;
                if (n != 0) {
                    inBetweenMargin = deadSpace / n;
                }
                break;
            // Shifts the row right by the part of the leftover space that is not spread: with
            // padding 50 and deadSpace 20, the first item starts at 30 and the gap is 20.
            case FULL_RIGHT:
                leftHanded = layoutPadding - deadSpace;
                if (n != 0) {
                    inBetweenMargin = deadSpace / n;
                }
                break;
            default:
                throw new RuntimeException("Invalid justification: " + justify.toString());
        }

        //Re-bind as necessary, then lay out
        for (int i = 0, max = visibleHolders; i < max; i++) {
            Holder holder = holders.get(i);
            // Holders left detached in the first loop are not bound; every visible holder is
            // attached by then, so each dirty one is bound here.
            if (holder.attached && holder.dirty) {
                bindHolder(i, holder);
            }

            final View view = holder.itemView;

            leftHanded += MeasureUtils.getMarginLeft(view);
            final int top = MeasureUtils.getMarginTop(view);
            // Each view takes the full height of this view minus its top and bottom margins, not
            // its measured height.
            view.layout(
                    leftHanded, top,
                    leftHanded + view.getMeasuredWidth(), b - t - MeasureUtils.getMarginBottom(view));

            leftHanded += view.getMeasuredWidth() + MeasureUtils.getMarginRight(view)
                    + inBetweenMargin;
        }
    }

    private void addHolder(Holder holder, boolean inLayout) {
        Preconditions.checkState(!holder.attached, "Attempting to add holder that is already marked as being attached");

        // addViewInLayout does not request another layout, which is needed when adding views from
        // onLayout; calls made outside layout use addView so that a layout pass follows.
        if (inLayout) {
            addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams());
        } else {
            addView(holder.itemView, -1, holder.itemView.getLayoutParams());
        }

        holder.attached = true;
    }

    private void removeHolder(Holder holder, boolean inLayout) {
        Preconditions.checkState(holder.attached, "Attempting to remove a holder that is already in a detached state");

        if (inLayout) {
            removeViewInLayout(holder.itemView);
        } else {
            removeView(holder.itemView);
        }

        holder.attached = false;
    }

    private void bindHolder(int position, Holder holder) {
        adapter.bindHolder(position, holder);
        holder.dirty = false;
    }
}
