/*
 * Lays out an audio dashboard panel that slides down from the top. It holds a station image beside
 * a title and author, an optional row with elapsed time, a seek bar and remaining time, and a row
 * with previous, play-or-spinner and next controls. onMeasure stacks these rows, storing each
 * child's top-left corner and centering offsets in the custom LayoutParams, and onLayout only
 * places children at those stored values. Child views are looked up by id on the first measure
 * pass, so the setters that touch children work only after initializeChildViews has run. The
 * play-mode setters and the next/previous flags share state through refreshInteractions, which
 * dims the skip buttons while loading.
 */
package com.obdaro.android.mln.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class AudioDashboardViewGroup extends ViewGroup {

    public static final int PLAY_MODE_PLAYING = 0;
    public static final int PLAY_MODE_PAUSED = 1;
    public static final int PLAY_MODE_LOADING = 2;
    private static final int IMAGE_WIDTH=512;
    private static final int IMAGE_HEIGHT=512;

    private boolean mChildViewsFound = false;
    private boolean mPositionEnabled = false;
    private boolean mHasNext = false;
    private boolean mHasPrev = false;
    private View mActionBarSpacer = null;

    private ImageView mImageView = null;
    private TextView mAudioTitle = null;
    private TextView mDecorationText = null;

    private TextView mTimeElapsed = null;
    private SeekBar mSeekBar = null;
    private TextView mTimeRemaining = null;

    private ImageView mPrevButton = null;
    private ImageView mNextButton = null;
    private ImageView mPlayButton = null;
    private ProgressBar mProgressSpinner = null;
    private StationTarget mStationTarget = null;

    private final int maxWindowHeight;

    public AudioDashboardViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioDashboardViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // window height is used as the slide distance before the view has been measured
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        maxWindowHeight = size.y;
    }

    //region slideAmount

    public void setSlideAmount(float slideAmount) {
        // A slide amount of zero or less hides the panel entirely; any positive amount makes it
        // visible and requests a layout so it gets a measured height.
        int visibility = getVisibility();
        if (slideAmount <= 0) {
            if (visibility != View.GONE) {
                setVisibility(View.GONE);
            }
        } else if (visibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            requestLayout();
        }

        int height = getMeasuredHeight();
        int translationAmount;
        // Before the first measure, or while GONE (onMeasure reports 0x0), the height is 0, so the
        // panel is pushed up by the whole window height to keep it off-screen.
        if(height == 0){
            translationAmount = maxWindowHeight;
        } else {
            // The unrevealed part is shifted up above the top edge: with height 400 and
            // slideAmount 0.25, translation is 400 - 100 = 300 and setTranslationY(-300) leaves
            // the bottom 100 pixels showing.
            translationAmount = height - (int) (height * slideAmount);
        }
        setTranslationY((float)translationAmount * -1);
    }

    /**
     * Inverts setSlideAmount. A GONE or unmeasured panel reports 0.
     */
    public float getSlideAmount() {
        int height = getMeasuredHeight();
        if (getVisibility() == GONE || height == 0) {
            return 0;
        }

        float movedAmount = getTranslationY() * -1;
        // With height 400 and translationY -300, this gives (400 - 300) / 400 = 0.25. Translations
        // outside [-height, 0] would fall outside the range, hence the clamp below.
        float slidePercentage = (height - movedAmount) / height;

        // force within range [0.0f, 1.0f]
        slidePercentage = Math.max(0.0f, slidePercentage);
        slidePercentage = Math.min(1.0f, slidePercentage);

        return slidePercentage;
    }

    //endregion

    //region controls and setters

    public void setActionBarSpacer(boolean hasActionBar) {
        // Needs initializeChildViews to have run, or mActionBarSpacer is still null. The
        // visibility check skips redundant calls, since onMeasure measures the spacer only when it
        // is not GONE.
        int visibility = hasActionBar ? VISIBLE : GONE;
        if (visibility != mActionBarSpacer.getVisibility()) {
            mActionBarSpacer.setVisibility(visibility);
        }
    }

    public void setTitle(String title) {
        setStreamInfo(mAudioTitle,title);
    }

    public void setAuthor(String author) {
        setStreamInfo(mDecorationText, author);
    }

    private void setStreamInfo(TextView view, String text) {
        // A null or empty string collapses the row, so onMeasure gives it no height instead of
        // leaving a blank line.
        if (Strings.isNullOrEmpty(text)) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
            view.setText(text);
        }
    }

    public void setHasNext(boolean hasNext) {
        // The flag is stored as well as applied, because refreshInteractions disables the button
        // while loading and later restores it from this field.
        mHasNext = hasNext;
        setInteractable(hasNext, mNextButton);
        refreshInteractions();
    }

    public void setHasPrevious(boolean hasPrevious) {
        mHasPrev = hasPrevious;
        setInteractable(hasPrevious, mPrevButton);
        refreshInteractions();
    }

    public void setStationImage(@Nullable String imageUrl) {
        // Any request still pending for the previous URL is cancelled first, so an older image
        // cannot arrive after and replace the new one.
        if (mStationTarget != null) {
            Picasso.with(mImageView.getContext()).cancelRequest(mStationTarget);
            mStationTarget = null;
        }
        // A null URL hides the image, so measureStreamInfoRow lets the text start at the left
        // edge.
        if (imageUrl == null) {
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            // The field keeps the target so the request can be cancelled on the next call.
            // StationTarget hides the view while the load is pending and shows it once the bitmap
            // arrives.
            mStationTarget = new StationTarget(mImageView);
            Picasso.with(mImageView.getContext()).load(imageUrl).placeholder(R.drawable.audio_station_image_placeholder).into(mStationTarget);
        }
    }

    /**
     * One listener serves all three buttons. It must tell them apart by the clicked view, for
     * example by id.
     */
    public void setControlListener(OnClickListener clickListener) {
        mPrevButton.setOnClickListener(clickListener);
        mPlayButton.setOnClickListener(clickListener);
        mNextButton.setOnClickListener(clickListener);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener seekBarListener) {
        // Throws NullPointerException with this message when given null.
        Preconditions.checkNotNull(seekBarListener, "Unable to set seek bar listener to a null listener");
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Both values are in milliseconds. Calls are ignored while position display is off, so the bar
     * and labels keep their last values until re-enabled.
     */
    public void updatePosition(int current,int duration){
        if (mPositionEnabled) {
            int remaining = duration - current;
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(current);
            mTimeElapsed.setText(getTimeString(current));
            mTimeRemaining.setText(getTimeString(remaining));
        }
    }

    /**
     * Splits milliseconds into minutes and seconds: 125,000 ms gives 125 s, 2 min and 5 s, so
     * "2:05". Past an hour the same pattern carries hours and minutes instead: 3,725,000 ms gives
     * 62 min, 1 h, so "1:02".
     */
    private String getTimeString(int totalTimeMillis) {
        int totalTimeSeconds = totalTimeMillis / 1000;

        int seconds = totalTimeSeconds;
        int minutes = seconds / 60;
        int hours = minutes / 60;

        seconds = seconds % 60;

        String output = "%01d:%02d";
        if (hours > 0) {
            minutes = minutes % 60;
            output = String.format(output, hours, minutes);
        } else {
            output = String.format(output, minutes, seconds);
        }

        return output;
    }

    public void setPositionEnabled(boolean positionEnabled) {
        // Acts only on a real change. The layout request is needed because onMeasure adds the
        // progress row and its margin only while mPositionEnabled is true.
        if (mPositionEnabled != positionEnabled) {
            mPositionEnabled = positionEnabled;
            int visibility = positionEnabled ? VISIBLE : GONE;
            mTimeElapsed.setVisibility(visibility);
            mSeekBar.setVisibility(visibility);
            mTimeRemaining.setVisibility(visibility);
            requestLayout();
        }
    }

    public void setPlayModePlaying() {
        mPlayButton.setImageResource(R.drawable.pause);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModePaused() {
        mPlayButton.setImageResource(R.drawable.play);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    /**
     * Unlike the other two modes, the play icon is left unchanged; it is only hidden behind the
     * spinner.
     */
    public void setPlayModeLoading() {
        useLoadingSpinner(true);
        refreshInteractions();
    }

    /**
     * The spinner and play button swap places in the middle control slot. A new layout is needed
     * because measureStreamControl measures whichever of the two is not GONE.
     */
    public void useLoadingSpinner(boolean useSpinner) {
        if (useSpinner) {
            mProgressSpinner.setVisibility(VISIBLE);
            mPlayButton.setVisibility(GONE);
        } else {
            mProgressSpinner.setVisibility(GONE);
            mPlayButton.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    //endregion

    //region helpers

    private void refreshInteractions() {
        // The play button is GONE only while the loading spinner shows. Then both skip buttons are
        // disabled regardless of mHasNext and mHasPrev; otherwise they are restored from those
        // stored flags.
        if (mPlayButton.getVisibility() == GONE) {
            setInteractable(false, mPrevButton, mNextButton);
        } else {
            setInteractable(mHasNext, mNextButton);
            setInteractable(mHasPrev, mPrevButton);
        }
    }

    private void setInteractable(boolean interactable, View... views) {
        for (View view : views) {
            // Disabled views are shown at 30% opacity as well as made unclickable.
            view.setAlpha(interactable ? 1.0f : 0.3f);
            view.setEnabled(interactable);
        }
    }

    //endregion

    //region initialize

    public void initializeChildViews() {
        // Runs once, guarded by the flag, so repeated measure passes do not repeat the lookups.
        // Each id must exist among the inflated children, or the later casts and calls fail.
        if (!mChildViewsFound) {
            mActionBarSpacer = findViewById(R.id.actionBarSpacer);

            mImageView = (ImageView) findViewById(R.id.stationImage);
            mAudioTitle = (TextView) findViewById(R.id.audioTitle);
            mDecorationText = (TextView) findViewById(R.id.decorationText);

            mTimeElapsed = (TextView) findViewById(R.id.videoElapsedTime);
            mSeekBar = (SeekBar) findViewById(R.id.seekBar);
            mTimeRemaining = (TextView) findViewById(R.id.videoRemainingTime);

            mPrevButton = (ImageView) findViewById(R.id.prevButton);
            mNextButton = (ImageView) findViewById(R.id.nextButton);
            mPlayButton = (ImageView) findViewById(R.id.playButton);
            mProgressSpinner = (ProgressBar) findViewById(R.id.audioLoadingSpinner);
            mChildViewsFound = true;
        }
    }

    //endregion

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        initializeChildViews();

        // A hidden panel measures 0x0, which is what setSlideAmount and getSlideAmount treat as
        // unmeasured.
        if (getVisibility() == GONE) {
            setMeasuredDimension(0, 0);
            return;
        }

        int x = getPaddingLeft();
        int y = getPaddingTop();
        final int originalY = y;

        final int rowMargin = (int) getResources().getDimension(R.dimen.audio_dashboard_row_margin);

        if (mActionBarSpacer.getVisibility() != GONE) {
            measureChild(mActionBarSpacer, widthMeasureSpec, heightMeasureSpec);
            y += mActionBarSpacer.getMeasuredHeight();
        }

        //stream information section
        y += measureStreamInfoRow(x, y, widthMeasureSpec, heightMeasureSpec);

        // The margin below the first block is added only if the spacer or the info row took some
        // height; otherwise the progress or control row starts right at the top padding.
        if (y != originalY) {
            y += rowMargin;
        }

        //stream progress section
        if (mPositionEnabled) {
            y += measureStreamProgress(x, y, widthMeasureSpec, heightMeasureSpec);
            y += rowMargin;
        }

        //stream control section
        y += measureStreamControl(x, y, widthMeasureSpec, heightMeasureSpec);

        // The panel always takes the full width from the spec, whatever its mode. The height is
        // the sum of the rows plus top and bottom padding.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = y + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    private int measureStreamInfoRow(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        int imageHeight = 0;
        int textWidth = 0;
        if (mImageView.getVisibility() != GONE) {
            measureChild(mImageView, widthMeasureSpec, heightMeasureSpec);

            // Despite its name, textWidth holds the image's full width including margins. It is
            // passed as the width already used, so the text column fills what is left to the right
            // of the image.
            imageHeight = LayoutParams.getFullHeight(mImageView);
            textWidth = LayoutParams.getFullWidth(mImageView);

            LayoutParams.setXY(mImageView, x, y);
            x += textWidth;
        }

        int textHeight = 0;
        if (mAudioTitle.getVisibility() != GONE) {
            measureChildWithMargins(mAudioTitle, widthMeasureSpec, textWidth, heightMeasureSpec, 0);

            textHeight = LayoutParams.getFullHeight(mAudioTitle);

            LayoutParams.setXY(mAudioTitle, x, y);

            y += textHeight;

            // The author line is placed below the title and measured with the title's height
            // already used. It is only handled while the title is visible; a visible author under
            // a hidden title is never positioned.
            if (mDecorationText.getVisibility() != GONE) {
                measureChildWithMargins(mDecorationText, widthMeasureSpec, textWidth, heightMeasureSpec, textHeight);

                LayoutParams.setXY(mDecorationText, x, y);

                textHeight += LayoutParams.getFullHeight(mDecorationText);
            }
        }

        // The row is as tall as the taller of the image and the text column: an image 100 high
        // beside a title of 40 and an author of 30 gives 100.
        return Math.max(imageHeight, textHeight);
    }

    private int measureStreamProgress(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mTimeElapsed, widthMeasureSpec, heightMeasureSpec);
        measureChild(mTimeRemaining, widthMeasureSpec, heightMeasureSpec);

        // The narrower time label is offset by half the width difference. With labels of 50 and
        // 60, the 50-wide label gets centerOffsetX 5.
        int textWidth = Math.max(mTimeElapsed.getMeasuredWidth(), mTimeRemaining.getMeasuredWidth());
        centerHorizontal(textWidth, mTimeElapsed, mTimeRemaining);

        // The seek bar gets whatever width the two labels and their margins leave over.
        int barWidth = LayoutParams.getFullWidth(mTimeElapsed) + LayoutParams.getFullWidth(mTimeRemaining);
        measureChildWithMargins(mSeekBar, widthMeasureSpec, barWidth, heightMeasureSpec, 0);
        int rowHeight = centerVertical(mTimeElapsed, mSeekBar, mTimeRemaining);

        completeRow(x, y, mTimeElapsed, mSeekBar, mTimeRemaining);

        return rowHeight;
    }

    private int measureStreamControl(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        View[] views = new View[]{
                mPrevButton,
                (mPlayButton.getVisibility() != GONE) ? mPlayButton : mProgressSpinner,
                mNextButton,
        };
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The row splits into three equal slots, rounding down: 900 pixels of content width gives
        // slots of 300.
        int viewWidth = availableWidth / views.length;

        for (View view : views) {
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            // A control wider than its slot is measured again at exactly the slot width, with its
            // height capped at what it first measured.
            if (view.getMeasuredWidth() > viewWidth) {
                view.measure(
                        MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.AT_MOST)
                );
            }
        }

        int rowHeight = centerVertical(views);
        centerHorizontal(viewWidth, views);

        for (View view : views) {
            LayoutParams.setXY(view, x, y);
            x += viewWidth;
        }

        return rowHeight;
    }

    /**
     * Places views left to right from (x, y), advancing by each view's width plus margins.
     */
    private void completeRow(int x, int y, View... views) {
        for (View view : views) {
            LayoutParams.setXY(view, x, y);
            x += LayoutParams.getFullWidth(view);
        }
    }

    /**
     * The tallest view sets the row height, and each other view is pushed down by half the
     * difference. Heights 48 and 30 give an offset of 9, and integer division drops an odd
     * remaining pixel.
     */
    private int centerVertical(View... views) {
        int height = 0;
        for (View view : views) {
            height = Math.max(height, view.getMeasuredHeight());
        }

        for (View view : views) {
            int diff = height - view.getMeasuredHeight();
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetY = diff / 2;
        }

        return height;
    }

    /**
     * A view wider than centerWidth would get a negative offset and be shifted left.
     */
    private void centerHorizontal(int centerWidth, View... views) {
        for (View view : views) {
            int diff = centerWidth - view.getMeasuredWidth();
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetX = diff / 2;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getVisibility() == GONE) {
            return;
        }

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Final position is the corner stored during measure, plus the view's own margins,
            // plus its centering offset.
            int x = lp.x + lp.leftMargin + lp.centerOffsetX;
            int y = lp.y + lp.topMargin + lp.centerOffsetY;

            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    //region layout params

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Each child gets this class's LayoutParams, which the measure helpers rely on when they
        // cast getLayoutParams().
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other types makes ViewGroup convert them through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return p instanceof LayoutParams;
    }

    /**
     * Besides margins, each child carries where onMeasure put it and how far to shift it to center
     * it. These values are meaningful only after a measure pass.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public int x = 0;
        public int y = 0;

        public int centerOffsetX = 0;
        public int centerOffsetY = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public static void setXY(View view, int x, int y) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.setXY(x, y);
        }

        /**
         * Width plus left and right margins, used to advance along a row and as width already used
         * when measuring a neighbor.
         */
        public static int getFullWidth(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            return layoutParams.leftMargin + layoutParams.rightMargin + view.getMeasuredWidth();
        }

        public static int getFullHeight(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            return layoutParams.topMargin + layoutParams.bottomMargin + view.getMeasuredHeight();
        }
    }

    //endregion

    private class StationTarget implements Target {

        /**
         * A weak reference, so a pending image load does not keep the ImageView alive. The
         * callbacks do nothing once the view has been collected.
         */
        private WeakReference<ImageView> wImageView;

        public StationTarget(ImageView view) {
            wImageView = new WeakReference<>(view);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ImageView view = wImageView.get();
            if(view != null){
                view.setImageBitmap(bitmap);
                // Shows the view again after onPrepareLoad hid it.
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            ImageView view = wImageView.get();
            if(view != null){
                // A failed load leaves the image hidden, so the info row measures as text only.
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ImageView view = wImageView.get();
            if(view != null){
                // The image stays hidden while the request is pending, so the placeholder set in
                // setStationImage is not visible.
                view.setVisibility(View.GONE);
            }
        }
    }
}
