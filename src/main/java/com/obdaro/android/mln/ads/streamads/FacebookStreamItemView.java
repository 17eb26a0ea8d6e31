/*
 * A stream cell for a Facebook native ad that positions its own children. setItem fills the title,
 * border label, cover image, summary and call to action from a StreamItem and replaces the
 * AdChoices view. onMeasure then stacks the visible children top to bottom, choosing each gap by
 * which child came before. The constructor reads the margins and image aspect ratio once from
 * dimension resources. findChildViews supplies the child references, and lastItem lets setItem
 * skip rebuilding when an item with the same id is bound again. getClickableViews lists the
 * children the ad registers for clicks.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamBaseView;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.tools.data.FontUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FacebookStreamItemView extends ArticleStreamBaseView {
    private ImageView headerImage;
    private TextView headerImageTitle;
    private TextView articleSummary;
    private TextView borderText;
    private TextView debugView;
    /**
     * Last StreamItem shown; setItem compares its id with the new item, and clearItem resets it.
     */
    private StreamItem lastItem = null;
    /**
     * Recreated for each new item and removed before replacement, so at most one is attached from
     * setItem.
     */
    private AdChoicesView adChoicesView;
    private TextView callToActionView;

    // layout property fields
    int paddingTop;
    int paddingBottom;
    int marginTitleBorder;
    int marginTitleImage;
    int marginTitleDescription;
    int marginTitleDivider;
    int marginBorderImage;
    int marginImageDescription;
    int marginImageDivider;
    int marginDescriptionDivider;
    int marginCallToAction;

    /**
     * Multiplied by the content width in onMeasure to give the header image height.
     */
    float imageHeightRatio;

    public FacebookStreamItemView(Context context) {
        this(context, null);
    }

    public FacebookStreamItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FacebookStreamItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources r = getResources();
        // getDimension returns pixels as a float; the int cast truncates the fraction.
        paddingTop = (int) r.getDimension(R.dimen.stream_padding_top);

        marginTitleBorder = (int) r.getDimension(R.dimen.stream_margin_title_border);
        marginTitleImage = (int) r.getDimension(R.dimen.stream_margin_title_image);
        marginTitleDescription = (int) r.getDimension(R.dimen.stream_margin_title_description);
        marginTitleDivider = (int) r.getDimension(R.dimen.stream_margin_title_divider);

        marginBorderImage = (int) r.getDimension(R.dimen.stream_margin_border_image);

        marginImageDescription = (int) r.getDimension(R.dimen.stream_margin_image_description);
        marginImageDivider = (int) r.getDimension(R.dimen.stream_margin_image_divider);

        marginDescriptionDivider = (int) r.getDimension(R.dimen.stream_margin_description_divider);
        marginCallToAction = (int) r.getDimension(R.dimen.stream_margin_call_to_action);

        TypedValue typedValue = new TypedValue();
        // The ratio is stored as a float dimension resource, so it is read through a TypedValue
        // with references resolved rather than through getDimension.
        r.getValue(R.dimen.stream_image_width_to_height_ratio, typedValue, true);
        imageHeightRatio = typedValue.getFloat();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure runs first; its measured size is replaced by the setMeasuredDimension
        // call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // TODO refactor
        // determine how to display view given current layout
        int prevVisualId = R.id.none;
        int runningMeasuredHeight = paddingTop;

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The parent's height mode is reused for each child, with the height left below the
        // current offset as its size.
        final int mode = MeasureSpec.getMode(heightMeasureSpec);

        // stacked
        if (headerImageTitle.getVisibility() == View.VISIBLE) {
            // The title is stacked first, with the remaining height as its bound.
            measureChild(headerImageTitle, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height
                    - runningMeasuredHeight, mode));

            LayoutParams.setXY(headerImageTitle, 0, runningMeasuredHeight);

            runningMeasuredHeight += headerImageTitle.getMeasuredHeight();
            prevVisualId = headerImageTitle.getId();
        }

        // above header
        if (borderText.getVisibility() == View.VISIBLE) {
            // A gap is added only when the title sits above the border text; otherwise the border
            // starts at the top padding.
            if (prevVisualId == headerImageTitle.getId()) {
                runningMeasuredHeight += marginTitleBorder;
            }

            measureChild(borderText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height
                    - runningMeasuredHeight, mode));


            // Skipped in the layout editor. Otherwise AdChoices is measured and placed flush right
            // on the same row as the border text, and it adds no height of its own.
            if(!isInEditMode()) {
                measureChild(adChoicesView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height
                        - runningMeasuredHeight, mode));

                LayoutParams.setXY(adChoicesView, getMeasuredWidth() - adChoicesView.getMeasuredWidth(), runningMeasuredHeight);
            }

            LayoutParams.setXY(borderText, 0, runningMeasuredHeight);

            runningMeasuredHeight += borderText.getMeasuredHeight();
            prevVisualId = borderText.getId();
        }

        // header image
        if (headerImage.getVisibility() == View.VISIBLE) {
            if (prevVisualId == borderText.getId()) {
                runningMeasuredHeight += marginBorderImage;
            } else if (prevVisualId == headerImageTitle.getId()) {
                runningMeasuredHeight += marginTitleImage;
            }

            // Height follows width. For example, a width of 1080 with no padding and a ratio of
            // 0.5 gives 540, and the image is measured exactly at 1080 by 540.
            int scaledHeight = Math.round(imageHeightRatio * (width - getPaddingLeft() - getPaddingRight()));
            headerImage.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));

            LayoutParams.setXY(headerImage, 0, runningMeasuredHeight);

            runningMeasuredHeight += headerImage.getMeasuredHeight();
            prevVisualId = headerImage.getId();

            // position of CTA must know height of header image
            if (callToActionView.getVisibility() == View.VISIBLE) {
                measureChild(callToActionView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(headerImage.getMeasuredHeight(), mode));

                int ctaLeft;
                int ctaTop;

                ctaLeft = headerImage.getMeasuredWidth() - callToActionView.getMeasuredWidth() - marginCallToAction;
                ctaTop = runningMeasuredHeight - callToActionView.getMeasuredHeight() - marginCallToAction;

                LayoutParams.setXY(callToActionView, ctaLeft, ctaTop);
            }
        }

        // below header image
        if (articleSummary.getVisibility() == View.VISIBLE) {
            // If the border text was the last child placed (no image), the summary follows it with
            // no extra gap.
            if (prevVisualId == headerImage.getId()) {
                runningMeasuredHeight += marginImageDescription;
            } else if (prevVisualId == headerImageTitle.getId()) {
                runningMeasuredHeight += marginTitleDescription;
            }

            measureChild(articleSummary, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height
                    - runningMeasuredHeight, mode));

            LayoutParams.setXY(articleSummary, 0, runningMeasuredHeight);

            runningMeasuredHeight += articleSummary.getMeasuredHeight();
            prevVisualId = articleSummary.getId();
        }

        // divider and end spacing
        if (prevVisualId == headerImageTitle.getId()) {
            runningMeasuredHeight += marginTitleDivider;
        } else if (prevVisualId == headerImage.getId()) {
            runningMeasuredHeight += marginImageDivider;
        } else if (prevVisualId == articleSummary.getId()) {
            runningMeasuredHeight += marginDescriptionDivider;
        }

        // The debug overlay is capped by the header image's size from the last layout pass and
        // placed at its current y. It adds no height.
        if(debugView.getVisibility() == View.VISIBLE){
            debugView.measure(MeasureSpec.makeMeasureSpec(headerImage.getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(headerImage.getHeight(), MeasureSpec.AT_MOST));
            LayoutParams.setXY(debugView, 0, (int)headerImage.getY());
        }

        // Width is taken from the spec; height is the running total of padding, children and gaps.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), runningMeasuredHeight);
    }

    /**
     * An absent title hides the view and empties its text, so a recycled cell shows no stale
     * title.
     */
    private void setTitle(StreamItem item) {
        // stacked title if a header image exists
        Optional<String> title = item.getTitle();
        if (title.isPresent()) {
            headerImageTitle.setVisibility(View.VISIBLE);
            headerImageTitle.setText(title.get());
        } else {
            headerImageTitle.setVisibility(View.GONE);
            headerImageTitle.setText("");
        }
    }

    /**
     * Shows the image and chooses the summary's line cap by whether an image URL exists.
     */
    private void setImage(StreamItem item) {
        Optional<String> imageUrl = item.getImageUrl();

        int lines;
        if (imageUrl.isPresent()) {
            String url = imageUrl.get();
            headerImage.setVisibility(View.VISIBLE);
            // The placeholder is one of three STUB_COLORS entries picked by URL length modulo 3,
            // so a given URL always gets the same placeholder while Picasso loads it.
            headerImage.setImageResource(STUB_COLORS[url.length() % 3]);
            Picasso.with(getContext()).load(url).placeholder(STUB_COLORS[url.length() % 3]).into(headerImage);
            // A resource id, not a count; the integer value is read once both branches have set
            // it.
            lines = R.integer.stream_w_img_summary_max_lines;
        } else {
            headerImage.setVisibility(View.GONE);
            headerImage.setImageResource(getStubImageId());
            lines = R.integer.stream_wo_img_summary_max_lines;
        }

        // TODO this is way more jaunky than it should be, how do we size views that are changing during measure?
        Resources r = getResources();
        articleSummary.setMaxLines(r.getInteger(lines));
    }

    /**
     * Binds the children by id and sets their fonts. onMeasure calls getVisibility on all of these
     * except debugView without null checks, so they must all be found.
     */
    @Override
    protected void findChildViews() {
        headerImageTitle = (TextView) findViewById(R.id.headerImageTitle);
        borderText = (TextView) findViewById(R.id.borderText);
        headerImage = (ImageView) findViewById(R.id.headerImage);
        articleSummary = (TextView) findViewById(R.id.articleSummary);
        callToActionView = (TextView) findViewById(R.id.callToAction);
        debugView = (TextView) findViewById(R.id.debug_text);

        FontUtils.setTypeface(headerImageTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(borderText, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(articleSummary, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(debugView, FontUtils.InternalFont.ROBOTO_MEDIUM);
    }

    /**
     * Call this method before setting another item.
     */
    public void clearItem() {
        // Runs the old item's cleanup and forgets it, so the next setItem rebuilds even when the
        // id is the same.
        if (lastItem != null) {
            lastItem.onViewCleanup(this);
            lastItem = null;
        }
    }


    /**
     * Sets or replaces displayed data with new data
     *
     * @param item the object with which to create this view
     */
    public void setItem(FacebookAdSupplier.FacebookStreamItem item) {
        // The base view receives the same StreamItem before this class fills its own children.
        super.setItem(item.getStreamItem());
        Preconditions.checkNotNull(item);
        final StreamItem aStreamItem = Preconditions.checkNotNull(item.getStreamItem());
        final NativeAd ad = item.getNativeAd();

        // Rebuilds only for a first item or a different id; rebinding the same id keeps the
        // current content and AdChoices view.
        if (lastItem == null || !Objects.equal(lastItem.getId(), aStreamItem.getId())) {
            // TODO if item changed, cleanup old content
            setTitle(aStreamItem);
            setBorderText(aStreamItem);
            setImage(aStreamItem);
            setSummary(aStreamItem);
            setCallToAction(aStreamItem);

            lastItem = aStreamItem;

            // The previous AdChoices view is detached before a new one is made, so rows do not
            // accumulate them.
            if (adChoicesView != null) {
                removeView(adChoicesView);
            }
            // The AdChoices view is created, and the debug text set, only when the item carries a
            // NativeAd.
            if(ad !=null) {
                adChoicesView = new AdChoicesView(getContext(), ad, true);
                Optional<String> debugText = aStreamItem.getDebugText();
                if(debugText.isPresent()){
                    debugView.setText(debugText.get());
                    debugView.setVisibility(VISIBLE);
                } else {
                    debugView.setVisibility(GONE);
                }
            }
            addView(adChoicesView);
        }
    }

    private void setSummary(StreamItem item) {
        if (item.getDescription().isPresent()) {
            String summary = (String) item.getDescription().get();
            articleSummary.setVisibility(View.VISIBLE);

            // truncate text to 800 char then replace 2+ consecutive whitespace with one space
            int subStringLength = summary.length() > 800 ? 800 : summary.length();
            summary = summary.substring(0, subStringLength);
            summary = summary.replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");
            articleSummary.setText(summary);
        } else {
            articleSummary.setVisibility(View.GONE);
        }
    }

    /**
     * When absent, the label is hidden but its old text is left in place.
     */
    private void setBorderText(StreamItem item) {
        if (item.getBorderMessage().isPresent()) {
            borderText.setVisibility(View.VISIBLE);
            borderText.setText((CharSequence) item.getBorderMessage().get());
        } else {
            borderText.setVisibility(View.GONE);
        }
    }

    /**
     * When absent, the view is hidden and onMeasure skips placing it over the image.
     */
    private void setCallToAction(StreamItem item) {
        if (item.getCallToAction().isPresent()) {
            String callToAction = (String) item.getCallToAction().get();
            callToActionView.setText(callToAction);
            callToActionView.setVisibility(View.VISIBLE);
        } else {
            callToActionView.setVisibility(View.GONE);
        }
    }

    /**
     * The border text, debug overlay and AdChoices view are left out, so tapping them does not
     * count as an ad click; the list is immutable.
     */
    public List<View> getClickableViews(){
        ImmutableList.Builder<View> viewBuilder = ImmutableList.builder();

        // views that register a click on the ad when tapped
        viewBuilder.add(articleSummary);
        viewBuilder.add(headerImageTitle);
        viewBuilder.add(callToActionView);
        viewBuilder.add(headerImage);

        return viewBuilder.build();
    }
}
