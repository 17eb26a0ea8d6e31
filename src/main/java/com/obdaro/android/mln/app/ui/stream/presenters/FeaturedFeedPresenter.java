/*
 * Drives a featured-feed row: a header story above a list of further stories taken from a feed.
 * prepare completes at once when the item already holds a header and a non-empty story list.
 * Otherwise it asks the FeedInteractor for content and keeps the listener until onContentRetrieved
 * or onNoContent fills the shared FeaturedStreamData and notifies that listener once. Both
 * callbacks also push the result to the view if one is still attached. Click handlers read the
 * view through a weak reference and do nothing after detach has cleared it; detach also cancels a
 * pending fetch.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.FeedInteractor;
import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.Preparable;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData.Header;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData.Story;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnWrappedUri;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class FeaturedFeedPresenter implements ListPresenter<FeaturedFeedPresenter.View>,
        Preparable, FeedInteractor.Receiver {
    /**
     * The adapter's item for this row; the header and story list written here stay on the item,
     * which is what lets prepare skip the fetch later.
     */
    private final FeaturedStreamData streamData;
    private final FeedInteractor interactor;
    /**
     * Set only while a fetch started by prepare is pending, and cleared after notifying so it
     * fires at most once.
     */
    @Nullable
    private PrepListener prepListener;
    private WeakReference<View> viewRef = new WeakReference<>(null);

    public FeaturedFeedPresenter(FeaturedStreamData streamData, FeedInteractor interactor) {
        this.streamData = streamData;
        this.interactor = interactor;
        // A fallback header built from the item's own uri, title and thumbnail means getHeader is
        // non-null from construction on.
        if (streamData.getHeader() == null) {
            streamData.setHeader(createHeader(null));
        }
    }

    public void openHeader() {
        View view = viewRef.get();
        if (view == null) return;
        Header header = streamData.getHeader();
        // With no header set, a header tap opens the base category instead.
        if (header == null) {
            openTile();
        } else {
            view.openArticle(header.uri);
        }
    }

    public void openTile() {
        View view = viewRef.get();
        if (view == null) return;
        view.openCategory(streamData.getBaseCategory());
    }

    public void openArticle(int position) {
        List<Story> storyList = streamData.getStoryList();
        MlnUri uri;
        // With stories present, position indexes the story list, which excludes the header story;
        // with none, every position opens the item's own uri. Example: stories [B, C] with A as
        // header, position 1 opens C.
        if (!storyList.isEmpty()) {
            uri = storyList.get(position).uri;
        } else {
            uri = streamData.getUri();
        }
        View view = viewRef.get();
        if (view == null) return;
        view.openArticle(uri);
    }

    @Override
    public void prepare(@NonNull PrepListener prepListener) {
        // The constructor fills a missing header, so an empty story list, including one left by
        // onNoContent or by filtering, is what triggers a new fetch.
        if (streamData.getHeader() != null && !streamData.getStoryList().isEmpty()) {
            prepListener.onPrepComplete();
        } else {
            this.prepListener = prepListener;
            interactor.getContent(streamData.getProvider(), this);
        }
    }

    @Override
    public void cancelPrepare() {
        // Cancelling leaves prepListener set.
        interactor.cancel();
    }

    @Override
    public void onContentRetrieved(List<Article> articles) {
        // Each article becomes a Story whose uri wraps the item's uri with the article guid;
        // stories with a null or empty image URL are dropped, so the header and the tiles all have
        // pictures.
        List<Story> parsedStories = FluentIterable.from(articles)
                .transform(new Function<Article, Story>() {
                    @Nullable
                    @Override
                    public Story apply(Article input) {
                        MlnUri articleUri = MlnWrappedUri.from(streamData.getUri())
                                .withArticle(input.getGuid()).build();
                        return new Story(input.getTitle(), articleUri,
                                input.getContentWithoutHTML(), input.getThumbnailImage());
                    }
                })
                .filter(new Predicate<Story>() {
                    @Override
                    public boolean apply(Story input) {
                        return !Strings.isNullOrEmpty(input.imageUrl);
                    }
                })
                .toList();
        // The first surviving story is promoted to header and removed from the list. Example: five
        // articles, one without an image, give four stories; the first becomes the header and
        // three remain.
        if (!parsedStories.isEmpty()) {
            Header header = createHeader(parsedStories.get(0));
            streamData.setHeader(header);
            parsedStories = parsedStories.subList(1, parsedStories.size());
        }
        // If no story survived filtering, the previous header stays and the list becomes empty.
        streamData.setStoryList(ImmutableList.copyOf(parsedStories));
        // The listener is told before the view is updated.
        if (prepListener != null) {
            prepListener.onPrepComplete();
            prepListener = null;
        }
        View view = viewRef.get();
        if (view == null) return;
        view.setHeader(streamData.getHeader());
        view.setStories(streamData.getStoryList());
    }

    @Override
    public void onNoContent() {
        // Resets the item to an empty list and the fallback header built from its own data.
        streamData.setStoryList(Collections.<Story>emptyList());
        if (prepListener != null) {
            prepListener.onPrepComplete();
            prepListener = null;
        }
        streamData.setHeader(createHeader(null));
        View view = viewRef.get();
        if (view == null) return;
        view.setStories(streamData.getStoryList());
        view.setHeader(streamData.getHeader());
    }

    @Override
    public void attachView(View view) {
        // The view is stored before the current state is pushed; while a fetch is pending, that
        // state may still be the fallback header and an empty list.
        viewRef = new WeakReference<>(view);
        view.setSectionName(streamData.getName());
        view.setHeader(streamData.getHeader());
        view.setStories(streamData.getStoryList());
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
        interactor.cancel();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public Class<View> getViewType() {
        return View.class;
    }

    /**
     * Builds the header from a story or, given null, from the item's uri, title and thumbnail.
     */
    private Header createHeader(@Nullable Story source) {
        Header header;
        if (source != null) {
            header = new Header(source.uri, source.title, source.imageUrl);
        } else {
            header = new Header(streamData.getUri(), streamData.getTitle(), streamData.getThumbnail());
        }
        return header;
    }

    public interface View {
        void setStories(List<Story> storyList);

        void setHeader(Header header);

        void openArticle(MlnUri articleUri);

        void openCategory(Category category);

        void setSectionName(String name);
    }

    public static class Factory implements StreamAdapter.PresenterFactory<FeaturedStreamData,
            FeaturedFeedPresenter.View,
            FeaturedFeedPresenter> {

        private final ContentRetriever contentRetriever;

        public Factory(ContentRetriever contentRetriever) {
            this.contentRetriever = contentRetriever;
        }

        @Override
        public boolean canCreate(FeaturedStreamData streamItemData) {
            // Accepts every featured item; each presenter gets its own FeedInteractor.Impl over
            // the shared ContentRetriever.
            return true;
        }

        @Override
        public FeaturedFeedPresenter createPresenter(FeaturedStreamData streamItemData) {
            return new FeaturedFeedPresenter(streamItemData, new FeedInteractor.Impl(contentRetriever));
        }
    }
}
