package com.obdaro.android.mln.app.ui.stream.adapter;

/**
 * An interface to describe a presenter for a List view
 *
 * @param <VIEW> the type of view this presenter manages
 */
public interface ListPresenter<VIEW> {
    /**
     * Called when this presenter is placed into an active state, its in a visible list
     */
    void start();

    /**
     * Called when this presenter will no longer be active, its no longer in a visible list
     */
    void stop();

    /**
     * Informs this presenter that it should update it's internal view with the information
     * managed by this presenter.
     *
     * @param view the view to update
     */
    void attachView(VIEW view);

    /**
     * Completely detach this this presenter, it is removed from a list, and is waiting to be destroyed. It will also be called on presenters
     * that are being replaced.
     */
    void detach();

    /**
     * The type of View this Presenter is valid for
     *
     * @return the supported view type
     */
    Class<VIEW> getViewType();
}
