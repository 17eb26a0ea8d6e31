/*
 * A base fragment that puts a subclass-supplied RecyclerView inside a pull-to-refresh layout with
 * an empty-state container, and drives the refresh spinner from the content update callbacks. The
 * spinner starts when the view is created. A swipe asks for a subcategory update, and the spinner
 * stops on onContentUpdateComplete or onContentUpdateError. Subclasses supply the list layout,
 * configure the list, and receive each new article list through updateRefreshableData; this class
 * then shows a message when the list is empty or loading fails.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.EmptyRecyclerViewWatcher;
import com.obdaro.android.mln.views.EmptiableListContainer;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Strings;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class RefreshableSubcategoryBaseFragment<T extends AbsListView> extends SubcategoryContentBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final DateTimeFormatter updateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ssaa zzz");


    private EmptyRecyclerViewWatcher mEmptyWatcher;
    private SwipeRefreshLayout mRefreshLayout;
    private EmptiableListContainer mEmptyListContainer;
    private RecyclerView mBaseRefreshableView;

    /**
     * Returns null until onCreateView has run.
     */
    protected RecyclerView getRefreshableView() {
        return mBaseRefreshableView;
    }

    @LayoutRes
    public abstract int getRefreshableViewLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.swipe_refresh_layout, container, false);
        mRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.refreshLayout);
        mEmptyListContainer = (EmptiableListContainer) parent.findViewById(R.id.emptyListContainer);
        mEmptyWatcher = new EmptyRecyclerViewWatcher(mEmptyListContainer);
        // The refresh layout is passed only to supply layout parameters; the list is attached
        // through the empty container instead.
        mBaseRefreshableView = (RecyclerView) inflater.inflate(getRefreshableViewLayoutId(), mRefreshLayout, false);
        mEmptyListContainer.setContentView(mBaseRefreshableView);
        // Starts in the empty state until the first content arrives.
        mEmptyListContainer.onEmpty(true);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeColors(AppColorUtils.getDefaultTint().color);
        // The subclass must set the list's adapter here, because the next line hands that adapter
        // to the empty watcher.
        setupRefreshableView(mBaseRefreshableView);
        mEmptyWatcher.setAdapter(mBaseRefreshableView.getAdapter());
        startRefresh();
        return parent;
    }


    public abstract void setupRefreshableView(RecyclerView refreshableView);


    @Override
    public void onRefresh() {
        requestSubcategoryUpdate();
    }


    private void startRefresh() {
        mRefreshLayout.setRefreshing(true);
    }

    private void completeRefresh() {
        mRefreshLayout.setRefreshing(false);
    }

    public abstract void updateRefreshableData(List<Article> articles);

    /**
     * The subclass gets the list even when it is empty, so it can clear stale items before the
     * message is shown.
     */
    @Override
    public void onContentUpdated() {
        List<Article> articles = getContentArticles();
        updateRefreshableData(articles);
        if (articles.isEmpty()) {
            String errorMsg = getEmptyContentMessage();
            // An override of getEmptyContentMessage that returns null or "" suppresses the empty
            // message.
            if (!Strings.isNullOrEmpty(errorMsg)) {
                setStatusMessageTo(errorMsg);
            }
        }
    }

    @Override
    public void onContentUpdateComplete() {
        super.onContentUpdateComplete();
        completeRefresh();
    }

    @Override
    public void onContentUpdateError() {
        completeRefresh();
        String msg = getString(R.string.connection_error_message);
        setStatusMessageTo(msg);
    }

    /**
     * Despite its name, the parameter is the message text itself, not a resource id.
     */
    protected void setStatusMessageTo(String stringResId) {
        mEmptyListContainer.setMessage(stringResId);
    }

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }
}
