/*
 * Frame layout that switches between a single content view and an inflated text message, driven by
 * empty-status callbacks from a recycler view watcher. The constructor inflates the message view
 * and adds it as a child. setContentView swaps the other child and removes the previous one.
 * onEmpty toggles the visibility of the two children and raises the shown one to the front, and
 * reporting non-empty needs a content view to be set first. Touch events and vertical-scroll
 * queries go to the content view when one is set.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.EmptyRecyclerViewWatcher;

public class EmptiableListContainer extends FrameLayout implements EmptyRecyclerViewWatcher.OnEmptyStatusListener {

    private View contentView;
    private TextView emptyView;
    private boolean contentEmpty = true;

    public EmptiableListContainer(Context context) {
        this(context, null);
    }

    public EmptiableListContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptiableListContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is inflated against this frame so it gets FrameLayout params, but it is not
        // attached, so it is added on the next line; its root must be a TextView or the cast
        // fails.
        emptyView = (TextView) LayoutInflater.from(context).inflate(R.layout.categoryviewer_empty_list_layout, this, false);
        addView(emptyView);
    }

    @Override
    public void onEmpty(boolean isEmpty) {
        if (isEmpty) {
            if (contentView != null) {
                contentView.setVisibility(View.GONE);
            }
            emptyView.setVisibility(View.VISIBLE);
            emptyView.bringToFront();
        } else {
            // Without content there is nothing to show in place of the message, so this state is
            // refused instead of leaving the container blank.
            if (contentView == null) {
                throw new IllegalStateException("Unable to mark null content as non-empty");
            }
            contentView.bringToFront();
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        contentEmpty = true;
    }

    /**
     * A null view removes the current content and leaves only the message child. A new view is
     * added after the message, so it draws above it until onEmpty reorders them.
     */
    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        if (view != null) {
            addView(view);
        }

        contentView = view;
    }

    public void setMessage(CharSequence message) {
        emptyView.setText(message);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        if (contentView != null) {
            return contentView.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * With no content the container reports that it cannot scroll in either direction.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        if (contentView != null) {
            return contentView.canScrollVertically(direction);
        }
        return false;
    }
}
