/*
 * Plays one article's media item, or a direct media path, full screen, with an optional IMA
 * preroll ad before it. onCreate builds the control overlay and the player, wraps the player in
 * VideoPlayerWithAdPlayback and sets up the AdsLoader. onContentAvailable then finds the article's
 * best media entry through VideoFilter and gives its URL to the wrapper. autoPlay either starts
 * content at once or requests ads, whose events pause and resume content through the wrapper.
 * onCompleted and ALL_ADS_COMPLETED each close the activity, but only when checkIfFinished sees
 * both mAdsFinished and mVideoContentFinished set.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.vast.VastAdTagUtils;
import com.obdaro.android.mln.ads.vast.VastTagKeyReplacements;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.video.impl.BaseVideoPlayer;
import com.obdaro.android.mln.video.impl.VideoControlView;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;

import java.util.List;

import timber.log.Timber;

public class MediaViewerActivity extends ArticleViewBaseActivity implements VideoPlayer.PlayerCallback,
        VideoPlayerWithAdPlayback.OnContentCompleteListener, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener {

    public static final String TAG = MediaViewerActivity.class.getSimpleName();
    private static final String EXTRA_DIRECT_URL = TAG + ":EXTRA_DIRECT_URL";
    private static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    private static final String EXTRA_ARTICLE_ID = TAG + ":EXTRA_ARTICLE_ID";
    private static final String EXTRA_ITEM_POSITION = TAG + ":EXTRA_ITEM_POSITION";
    private static final String EXTRA_ITEM_CLASS = TAG + ":EXTRA_ITEM_CLASS";
    /**
     * Saved-state keys: SS_DID_PREROLL stores mAdsFinished, so a recreated activity does not
     * request the preroll again.
     */
    private static final String SS_AUTO_PLAY = TAG + ":SS_AUTO_PLAY";
    private static final String SS_DID_PREROLL = TAG + ":SS_DID_PREROLL";
    public static final String METRIC_TITLE_PREFIX = "PLAYED:";
    /**
     * Both players stay null when onCreate skips setup because the activity is finishing or
     * expiring, which is why onResume and onPause check the wrapper for null.
     */
    private BaseVideoPlayer mBaseVideoPlayer = null;
    private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback = null;
    private String mPath;
    private String articleId;
    private int itemPosition;
    /**
     * itemType and itemPosition pick the tapped media item inside the article when VideoFilter
     * chooses the entry.
     */
    private MediaItem.MediaType itemType;
    private Article mArticle;
    /**
     * True while playback should start by itself the next time the player is ready or content
     * arrives; autoPlay() clears it, and onPause resets it from whether the player was playing.
     */
    private boolean autoPlay;
    private String mShareUrl;
    private VideoControlView mControl;
    /**
     * Preroll ad tag from the DFP_PREROLL_TAG setting, or empty when the setting is missing, in
     * which case no ads are requested.
     */
    private String mDefaultAdTagUrl;
    // Ads
    private AdsLoader mAdsLoader;
    private AdDisplayContainer mAdDisplayContainer;
    private ImaSdkFactory mSdkFactory;
    private AdsManager mAdsManager;
    private boolean mIsAdPlaying;
    /**
     * Limits the media-open event to one per activity instance.
     */
    private boolean mMetricRecorded = false;
    /**
     * The activity may finish only when this flag and mAdsFinished are both true; see
     * checkIfFinished.
     */
    private boolean mVideoContentFinished = false;
    private boolean mAdsFinished = false;

    /**
     * itemId is later matched against article guids in onContentAvailable, and position and type
     * choose the item within that article's media.
     */
    public static Intent newIntent(
            Context context,
            MlnUri mlnUri,
            String itemId,
            int position,
            MediaItem.MediaType type
    ) {
        Intent ret = new Intent(context, MediaViewerActivity.class);
        ret.putExtra(EXTRA_TARGET_URI, mlnUri);
        ret.putExtra(EXTRA_ARTICLE_ID, itemId);
        ret.putExtra(EXTRA_ITEM_POSITION, position);
        ret.putExtra(EXTRA_ITEM_CLASS, type);
        return ret;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing or expiring, nothing below runs, so every view,
        // player and ad field stays null.
        if (!isFinishing() && !isExpiring()) {
            setContentView(R.layout.video_layout);
            ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
            FrameLayout adContainer = (FrameLayout) findViewById(R.id.adUiContainer);
            mControl = new VideoControlView(this);
            // -1 is MATCH_PARENT for both width and height, so the control fills the video layout.
            videoLayout.addView(mControl, new ViewGroup.LayoutParams(-1, -1));

            mBaseVideoPlayer = VideoPlayerFactory.createPlayer(this, videoLayout, mControl);
            // Content is started and paused through this wrapper (resumeContentAfterAdPlayback,
            // pauseContentForAdPlayback), which also holds the ad UI container.
            mVideoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(this, mBaseVideoPlayer, adContainer);

            // Reads the player on every call, so the control gets the live duration and position
            // instead of a snapshot.
            final Supplier<ProgressInfo> videoProgressSource = new Supplier<ProgressInfo>() {
                @Override
                public ProgressInfo get() {
                    final int duration = mBaseVideoPlayer.getDuration();
                    final int pos = mBaseVideoPlayer.getCurrentPosition();
                    return ProgressInfo.builder().withDurationMs(duration).withPositionMs(pos).build();
                }
            };
            mControl.setProgressSource(videoProgressSource);
            videoLayout.addView(mBaseVideoPlayer, new ViewGroup.LayoutParams(-1, -1));

            mBaseVideoPlayer.addPlayerCallback(this);
            mVideoPlayerWithAdPlayback.setOnContentCompleteListener(this);
            // A missing setting falls back to an empty string, which autoPlay treats as no
            // preroll.
            mDefaultAdTagUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("DFP_PREROLL_TAG").or("");
            mIsAdPlaying = false;
            mSdkFactory = ImaSdkFactory.getInstance();
            // Create an AdsLoader from the SDK factory.
            mAdsLoader = mSdkFactory.createAdsLoader(this);
            // Add listeners for when ads are loaded and for errors.
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);

            // Missing keys default to true, so a restored state without them autoplays but skips
            // the preroll.
            if (savedInstanceState != null) {
                autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
                mAdsFinished = savedInstanceState.getBoolean(SS_DID_PREROLL, true);
            } else {
                autoPlay = true;
                mAdsFinished = false;
            }

            // An article reference or a direct path is expected; with neither the error view is
            // shown, and with no intent at all the activity finishes.
            Intent sourceIntent = getIntent();
            if (sourceIntent == null) {
                finish();
            } else if (sourceIntent.hasExtra(EXTRA_ARTICLE_ID)) {
                articleId = sourceIntent.getStringExtra(EXTRA_ARTICLE_ID);
                itemPosition = sourceIntent.getIntExtra(EXTRA_ITEM_POSITION, 0);
                itemType = (MediaItem.MediaType) sourceIntent.getSerializableExtra(EXTRA_ITEM_CLASS);
            } else if (sourceIntent.hasExtra(EXTRA_DIRECT_URL)) {
                mPath = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
                articleId = null;
            } else {
                showErrorView();
            }

            // The action button's label carries the play state: "Play" means playback is stopped,
            // so pressing it plays and switches the button to Pause, while any other label pauses.
            mControl.addCallback(new VideoControlView.VideoControlCallback() {
                @Override
                public void onActionPressed(final String curentLabel) {
                    if ("Play".equals(curentLabel)) {
                        mBaseVideoPlayer.play();
                        mControl.updateActionButton(R.drawable.pause, "Pause");
                    } else {
                        mBaseVideoPlayer.pause();
                        mControl.updateActionButton(R.drawable.play, "Play");
                    }
                }

                @Override
                public void onSharePressed() {
                    MediaViewerActivity.this.onShareRequested();
                }

                @Override
                public void onClosePressed() {
                    MediaViewerActivity.this.onVideoCloseRequested();
                }

                @Override
                public void onSeekTo(int pos) {
                    mBaseVideoPlayer.seekTo(pos);
                }

                @Override
                public void onClosedCaptionPressed() {
                    mBaseVideoPlayer.onClosedCaptionPressed();
                }
            });

        }
    }

    @Override
    public void onPlay() {
        setProgressBarVisibility(true);
    }

    @Override
    public void onVideoPause() {
        // No action needed
    }

    @Override
    public void onError() {
        showErrorView();
    }

    /**
     * mVideoContentFinished is set in onContentComplete, so this closes only if that has already
     * run and ads are done as well; otherwise ALL_ADS_COMPLETED repeats the check later.
     */
    @Override
    public void onCompleted() {
        if (checkIfFinished()) {
            finish();
        }
    }

    /**
     * Also starts playback when the player reports ready; because autoPlay() clears the flag, only
     * the first of onReady and onContentAvailable triggers it.
     */
    @Override
    public void onReady(String url) {
        if (autoPlay) {
            autoPlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoPlayerWithAdPlayback != null) {
            // Returns to the position saved in onPause.
            mVideoPlayerWithAdPlayback.restorePosition();
        }
        if (!isExpiring()) {
            setProgressBarVisibility(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoPlayerWithAdPlayback != null) {
            // Remembers the position and whether playback was running, so coming back autoplays
            // only if the video had been playing.
            mVideoPlayerWithAdPlayback.savePosition();
            autoPlay = mBaseVideoPlayer.isPlaying();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting both flags means a rotation or restore neither replays the preroll nor
        // changes whether playback starts by itself.
        outState.putBoolean(SS_AUTO_PLAY, autoPlay);
        outState.putBoolean(SS_DID_PREROLL, mAdsFinished);
    }

    @Nullable
    @Override
    protected MlnUri getTargetUri() {
        // Read from the extra that newIntent stores.
        return (MlnUri) getIntent().getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    public void onContentAvailable() {
        // Article mode does a linear search of the loaded articles by guid; if none matches,
        // nothing plays and no event is recorded.
        if (!Strings.isNullOrEmpty(articleId)) {
            final List<Article> articles = getArticles();
            for (final Article a : articles) {
                if (articleId.equals(a.getGuid())) {
                    mArticle = a;
                    break;
                }
            }
            if (mArticle != null) {
                final MLNSession session = MLNSession.getExistingInstance(this);
                final Event event = session.getEventFactory().createVideoViewEvent(getCategory(), getSubcategory(), mArticle);
                session.recordEvent(event);
                mShareUrl = mArticle.getShareLink();
                mControl.updateShareButton(!Strings.isNullOrEmpty(mShareUrl));

                // For example, type VIDEO and position 1 take the best entry of the article's
                // second video item; a null result makes setPlayableEntry do nothing.
                final MediaEntry entry = VideoFilter.getMostCompatibleVideoEntry(mArticle, itemType, itemPosition);
                setPlayableEntry(entry);
            }
        } else if (!Strings.isNullOrEmpty(mPath)) {
            final MLNSession session = MLNSession.getExistingInstance(this);
            final Event event = session.getEventFactory().createVideoViewEvent(getCategory(), getSubcategory(), mPath);
            session.recordEvent(event);
            mBaseVideoPlayer.setVideoPath(mPath);
            mShareUrl = mPath;
        }
        // Runs after the content path is set, so the wrapper has content to resume.
        if (autoPlay) {
            autoPlay();
        }
    }

    private void autoPlay() {
        // The preroll is skipped when it was already shown or failed, or when no tag is
        // configured; setting mAdsFinished here lets checkIfFinished close the activity once
        // content ends.
        if (mAdsFinished || Strings.isNullOrEmpty(mDefaultAdTagUrl)) {
            mAdsFinished = true;
            mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        } else {
            requestAds();
        }
        // The button shows Pause at once, even while ads are still being requested.
        mControl.updateActionButton(R.drawable.pause, "Pause");
        autoPlay = false;
    }

    public void onShareRequested() {
        // The share text is built from a string resource with the app label and the current share
        // URL, which is null when no content was found.
        final String bodyText = getString(R.string.share_video_body, "LOCALNEWS" /*TODO set real app name*/, mShareUrl);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
        // The chooser asks the user to pick the target app each time.
        final Intent chooser = Intent.createChooser(shareIntent, getResources().getString(R.string.share));
        startActivity(chooser);
    }

    public void onVideoCloseRequested() {
        finish();
    }

    private void setPlayableEntry(final MediaEntry entry) {
        if (entry != null) {
            // An entry without a URL shows the error view instead of playing.
            final String url = entry.getUrl();
            if (Strings.isNullOrEmpty(url)) {
                showErrorView();
            } else {
                final String title;
                // The entry's own title wins; otherwise the article title is used (mArticle is
                // always set when onContentAvailable calls this).
                if (Strings.isNullOrEmpty(entry.getTitle())) {
                    title = mArticle.getTitle();
                } else {
                    title = entry.getTitle();
                }
                mControl.updateTitle(title);
                // Only sets the content on the wrapper; autoPlay later resumes it.
                mVideoPlayerWithAdPlayback.setContentVideoPath(url);
                if (!mMetricRecorded) {
                    final MLNSession session = MLNSession.getExistingInstance(this);
                    // firstNonNull falls back to the URL when both titles are null.
                    final Event event = session.getEventFactory().createMediaOpen(
                                    getCategory().getName(),
                                    getSubcategory().getName(),
                                    MediaItem.MediaType.VIDEO,
                                    MoreObjects.firstNonNull(title, url)
                            );
                    session.recordEvent(event);
                    mMetricRecorded = true;
                }
            }
        }
    }

    private void showErrorView() {
        mVideoPlayerWithAdPlayback.setVisibility(View.GONE);
        mBaseVideoPlayer.setVisibility(View.GONE);
        // Once a ViewStub inflates it leaves the hierarchy and this lookup returns null, so a
        // second call does not inflate it again.
        final ViewStub errorLayout = (ViewStub) findViewById(R.id.errorLayoutStub);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void requestAds() {
        requestAds(mDefaultAdTagUrl);
    }

    private void requestAds(String adTagUrl) {
        // Create the ad display container.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        // Populate the container with player and our companion ads container.
        mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());

        mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());

        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        final AdModule adModule = MobileLocalNews.getAdModule();

        // Provide the DFP ad tag URL.
        final VastTagKeyReplacements.Builder replacementsBuilder = VastTagKeyReplacements.builder()
                .advertisingId(adModule.getAdTargettedUuidHash())
                .appName("LOCALNEWS") // TODO Get correct value
                .appPackageId("com.obdaro.android.mln.MLN_a23f597063d9c201d987ea1883964246")
                .ipAddress(NetworkUtils.getIPAddress(true))
                .userAgent("DoAppMLN/4");
        final String categoryName = getCategoryName();
        final String subcategoryName = getSubcategoryName();
        if (!Strings.isNullOrEmpty(categoryName)) {
            replacementsBuilder.categoryName(categoryName);
        }
        if (!Strings.isNullOrEmpty(subcategoryName)) {
            replacementsBuilder.subcategoryName(subcategoryName);
        }

        // When the media-context video-play slot is configured, its targeting is added as custom
        // parameters.
        final SlotConfiguration slotConfiguration = adModule.getAdConfiguration().getSlotConfiguration(ContextId.MEDIA, SlotId.VIDEOPLAY);

        if (slotConfiguration != null) {
            replacementsBuilder.customParams(slotConfiguration.getTargeting());
        }

        final VastTagKeyReplacements replacements = replacementsBuilder
                .build();
        // The tags are replaced before setAdTagUrl, so the SDK receives the finished URL.
        adTagUrl = VastAdTagUtils.replaceTags(adTagUrl, replacements);
        request.setAdTagUrl(adTagUrl);
        // Specify the ad container.
        request.setAdDisplayContainer(mAdDisplayContainer);
        // Specify the provider that will obtain the current content progress.
        request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());
        // The result arrives later, in onAdsManagerLoaded or onAdError.
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Listeners are added before init so that no early event or error is missed; init leads to
        // LOADED, which starts the ads in onAdEvent.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        Timber.i("Event: " + adEvent.getType());
        switch (adEvent.getType()) {
            case LOADED:
                mAdsManager.start();
                break;
            // An ad break is starting, so the controls are hidden and content is paused.
            case CONTENT_PAUSE_REQUESTED:
                mControl.setVisibility(View.GONE);
                mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
                mIsAdPlaying = true;
                break;
            // The ad break is over, so the controls come back and content resumes.
            case CONTENT_RESUME_REQUESTED:
                mControl.setVisibility(View.VISIBLE);
                mControl.enablePlaybackControls();
                mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                mIsAdPlaying = false;
                break;
            case PAUSED:
                mIsAdPlaying = false;
                break;
            case RESUMED:
                mIsAdPlaying = true;
                break;
            // Destroys and drops the manager, then closes the activity if content has also ended.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                mAdsFinished = true;
                if (checkIfFinished()) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onContentComplete() {
        // Tells the loader that content ended so post-roll ads can play, then marks content as
        // done for checkIfFinished.
        mAdsLoader.contentComplete();
        mVideoContentFinished = true;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Timber.e("Ad Error: " + adErrorEvent.getError().getMessage());
        mIsAdPlaying = false;
        mAdsFinished = true;
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
    }

    /**
     * True only after ads are done (shown, failed or skipped) and onContentComplete has reported
     * the end of content.
     */
    public boolean checkIfFinished() {
        return mAdsFinished && mVideoContentFinished;
    }
}
