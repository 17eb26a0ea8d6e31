/*
 * Opens the image gallery of one article, given its id, a start position and a target URI in the
 * launching intent. When ArticleViewBaseActivity reports content, the article with that id and an
 * image is found. Its image media feed a GalleryFragmentPagerAdapter on the zoomable pager, and a
 * slideshow view event is recorded in the session. The current page survives recreation through
 * the saved state, which overrides the intent's position. On each page selection the activity
 * calls hideAd for interstitial ad pages and showAd for all other pages.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.DfpInterstitialAdFragment;
import com.obdaro.android.mln.articles.web.MlnInterstitialAdFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ViewImageGalleryActivity extends ArticleViewBaseActivity
        implements ViewPager.OnPageChangeListener {
    private static final String TAG = ViewImageGalleryActivity.class.getSimpleName();
    private static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
    private static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";
    private static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    private static final String SS_CURRENT_POSITION = TAG + ".SS_CURRENT_POSITION";
    private int initialPosition = 0;

    private ZoomableImageViewPager mGalleryPager;
    private GalleryFragmentPagerAdapter mGalleryPagerAdapter;
    private String mArticleId = null;
    private Article mArticle = null;

    /**
     * Builds the launch intent; position is the pager index to open on, and it reads back as 0
     * when absent.
     */
    public static Intent newIntent(Context context, MlnUri targetUri, String articleId,
                                   int position) {
        Intent intent = new Intent(context, ViewImageGalleryActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, targetUri);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_ITEM_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup if the activity is already finishing.
        if (!isFinishing()) {
            Intent sourceIntent = getIntent();
            if (sourceIntent == null) {
                finish();
            } else {
                mArticleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);
                initialPosition = sourceIntent.getIntExtra(EXTRA_ITEM_POSITION, 0);
            }

            // The saved position wins over the intent's position, so a recreated activity reopens
            // on the page that was showing.
            if (savedInstanceState != null && savedInstanceState.containsKey(SS_CURRENT_POSITION)) {
                initialPosition = savedInstanceState.getInt(SS_CURRENT_POSITION);
            }

            // finish() only ends the activity later, so the layout and pager below are still set
            // up.
            if (Strings.isNullOrEmpty(mArticleId)) {
                finish();
            }

            setContentView(R.layout.gallery_pager);

            mGalleryPager = (ZoomableImageViewPager) findViewById(R.id.galleryPager);
            mGalleryPager.addOnPageChangeListener(this);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGalleryPager != null) {
            mGalleryPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGalleryPager != null) {
            // The position is saved only once the pager exists.
            outState.putInt(SS_CURRENT_POSITION, mGalleryPager.getCurrentItem());
        }
    }

    @Override
    @NonNull
    protected MlnUri getTargetUri() {
        // Read from the intent on each call; the non-null contract depends on the activity being
        // launched with this extra, as newIntent does.
        return (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    public void onContentAvailable() {
        List<Article> articles = this.getArticles();
        // If several articles match, the last one is kept.
        for (Article article : articles) {
            if (Objects.equal(article.getGuid(), mArticleId) && article.hasImage()) {
                mArticle = article;
            }
        }
        // Only an article with images builds the gallery; otherwise the pager keeps no adapter.
        if (mArticle != null && mArticle.hasImage()) {
            setupMediaItems(mArticle.getMedia(MediaItem.MediaType.IMAGE));

            MLNSession session = MLNSession.getExistingInstance(this);

            Event event = session
                    .getEventFactory()
                    .createImageSlideshowViewEvent(this.getCategory(), this.getSubcategory(),
                            mArticle);
            session.recordEvent(event);
        }
    }

    protected void setupMediaItems(Iterable<MediaItem> value) {
        this.preparedForAds();
        // The adapter gets an immutable copy of the media and the same start position, which it
        // uses to decide when to first request ads. setCurrentItem then moves the pager to that
        // page.
        mGalleryPagerAdapter = new GalleryFragmentPagerAdapter(getFragmentManager(), this, getCategory(), getSubcategory(), ImmutableList.copyOf(value), initialPosition);
        mGalleryPager.setAdapter(mGalleryPagerAdapter);
        mGalleryPager.setCurrentItem(initialPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Asks the adapter for the fragment at that position and decides by its type alone.
        Fragment currentFragment = mGalleryPagerAdapter.getItem(position);
        if(currentFragment instanceof MlnInterstitialAdFragment || currentFragment instanceof DfpInterstitialAdFragment) {
            hideAd();
        } else {
            showAd();
        }
    }
}
