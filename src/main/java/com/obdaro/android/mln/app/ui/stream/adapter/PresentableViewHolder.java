package com.obdaro.android.mln.app.ui.stream.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Preconditions;

/**
 * A generic ViewHolder that accepts a presenter to manage content
 */
public class PresentableViewHolder<PV, P extends ListPresenter<PV>> extends RecyclerView.ViewHolder {

    private P presenter;
    private boolean visible = false;

    public PresentableViewHolder(final View itemView) {
        super(itemView);
    }

    /**
     * Sets a presenter to manage content within this ViewHolder.
     *
     * @param presenter the presenter to attach
     */
    public void setPresenter(final P presenter) {
        if (this.presenter != null) {
            this.presenter.detach();
        }

        this.presenter = presenter;

        final Class<PV> targetViewType = presenter.getViewType();
        Preconditions.checkState(targetViewType.isInstance(this), "Unable to set presenter on unsupported view");

        this.presenter.attachView(targetViewType.cast(this));

        if (visible) {
            this.presenter.start();
        }
    }

    /**
     * Removes current presenter from this ViewHolder
     */
    public void unsetPresenter() {
        if (presenter != null) {
            if (visible) {
                presenter.stop();
            }
            presenter.detach();
            presenter = null;
        }
    }

    public void onVisibilityChange(final boolean visible) {
        this.visible = visible;
        if (visible) {
            presenter.start();
        }
        else {
            presenter.stop();
        }
    }

    /**
     * Returns the current presenter attached to this ViewHolder or null
     *
     * @return presenter or null
     */
    @Nullable
    protected P getPresenter() {
        return presenter;
    }
}
