/*
 * Binds a StreamItem to a title, border text, header image, summary, call-to-action and debug
 * text, then stacks them top to bottom by hand in onMeasure. findChildViews must run before any
 * setter or measure pass, since every one of them dereferences the child fields it fills. setItem
 * runs each setter in turn to set visibility, text, colours and summary line limits, and skips all
 * of them when the new item has the same id as lastItem. onMeasure reads only the children's
 * visibility, stores each visible child's x/y through LayoutParams.setXY, and adds a spacing
 * margin chosen by which visible child came before it.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

public class ArticleStreamItemView extends ArticleStreamBaseView {

    private TextView headerImageTitle;
    private ImageView headerImage;
    private TextView borderText;
    private TextView callToActionView;
    private TextView debugText;
    private TextView articleSummary;

    /**
     * Item last bound by setItem; its id decides whether rebinding is skipped, and clearItem hands
     * it back through onViewCleanup.
     */
    private StreamItem lastItem = null;

    int paddingBottom;
    int paddingTop;
    int marginTitleBorder;
    int marginTitleImage;
    int marginTitleDescription;
    int marginTitleDivider;
    int marginBorderImage;
    int marginImageDescription;
    int marginImageDivider;
    int marginDescriptionDivider;
    int marginCallToAction;

    final int titleColorNormal;
    final int titleColorImportant;
    final int titleColorWarning;

    final int backgroundColorNormal;
    final int backgroundColorImportant;
    final int backgroundColorWarning;

    /**
     * Height-to-width factor for the header image, read from a dimen resource as a plain float
     * rather than a scaled dimension.
     */
    float imageHeightRatio;

    public ArticleStreamItemView(final Context context) {
        this(context, null);
    }

    public ArticleStreamItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleStreamItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();
        // getDimension returns pixels as a float; the int cast truncates, so 12.75px becomes 12.
        paddingTop = (int) resources.getDimension(R.dimen.stream_padding_top);
        marginTitleBorder = (int) resources.getDimension(R.dimen.stream_margin_title_border);
        marginTitleImage = (int) resources.getDimension(R.dimen.stream_margin_title_image);
        marginTitleDescription = (int) resources.getDimension(R.dimen.stream_margin_title_description);
        marginTitleDivider = (int) resources.getDimension(R.dimen.stream_margin_title_divider);
        marginBorderImage = (int) resources.getDimension(R.dimen.stream_margin_border_image);
        marginImageDescription = (int) resources.getDimension(R.dimen.stream_margin_image_description);
        marginImageDivider = (int) resources.getDimension(R.dimen.stream_margin_image_divider);
        marginDescriptionDivider = (int) resources.getDimension(R.dimen.stream_margin_description_divider);
        marginCallToAction = (int) resources.getDimension(R.dimen.stream_margin_call_to_action);

        titleColorNormal = resources.getColor(R.color.article_stream_title_color_normal);
        titleColorImportant = resources.getColor(R.color.article_stream_title_color_important);
        titleColorWarning = resources.getColor(R.color.article_stream_title_color_warning);

        backgroundColorNormal = resources.getColor(R.color.stream_background_color);
        backgroundColorImportant = resources.getColor(R.color.article_stream_background_color_important);
        backgroundColorWarning = resources.getColor(R.color.article_stream_background_color_warning);

        TypedValue typedValue = new TypedValue();
        // Passing true resolves resource references so getFloat reads the final value.
        resources.getValue(R.dimen.stream_image_width_to_height_ratio, typedValue, true);
        imageHeightRatio = typedValue.getFloat();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int cellPaddingLeft = getPaddingLeft();


        // R.id.none matches no child, so the first visible child gets no leading margin.
        int viewOrderId = R.id.none;


        int y = paddingTop, xPos = cellPaddingLeft;
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width left for children once horizontal padding is removed; every child starts at the
        // left padding edge.
        final int innerCellWidth = widthSize - getPaddingLeft() - getPaddingRight();


        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (View.VISIBLE == headerImageTitle.getVisibility()) {
            // Each stacked child may only take the height left below y, keeping the parent's
            // height mode.
            measureChild(headerImageTitle, widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize - y, heightMode));
            LayoutParams.setXY(headerImageTitle, xPos, y);
            y += headerImageTitle.getMeasuredHeight();
            viewOrderId = headerImageTitle.getId();
        }
        if (View.VISIBLE == borderText.getVisibility()) {
            // A margin goes in only when the title sits directly above; otherwise the border
            // starts right at y.
            if (viewOrderId == headerImageTitle.getId())
                y += marginTitleBorder;

            measureChild(borderText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize - y, heightMode));
            LayoutParams.setXY(borderText, xPos, y);

            y += borderText.getMeasuredHeight();
            viewOrderId = borderText.getId();
        }
        if (View.VISIBLE == headerImage.getVisibility()) {

            // Only the border and the title have image margins; when neither is visible the image
            // starts flush at the top padding.
            if (viewOrderId == borderText.getId())
                y += marginBorderImage;
            else if (viewOrderId == headerImageTitle.getId())
                y += marginTitleImage;


            // Padding is subtracted again from the already inner width. For example, width 400
            // with 16px padding on each side gives 368, then 336, and a ratio of 0.5 gives a
            // height of 168.
            int height = Math.round(imageHeightRatio * (innerCellWidth - getPaddingLeft() - getPaddingRight()));
            headerImage.measure(MeasureSpec.makeMeasureSpec(innerCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            LayoutParams.setXY(headerImage, xPos, y);

            // With an image shown, the debug text gets the image's exact box and position, so it
            // overlays the image instead of taking its own row.
            debugText.measure(MeasureSpec.makeMeasureSpec(innerCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            LayoutParams.setXY(debugText, xPos, y);

            y += headerImage.getMeasuredHeight();


            viewOrderId = headerImage.getId();


            if (View.VISIBLE == callToActionView.getVisibility()) {

                // Its available height is capped at the image height; it is placed inside the
                // image and y does not advance for it.
                measureChild(callToActionView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(headerImage.getMeasuredHeight(), heightMode));

                // the call to action sits over the bottom-right corner of the image
                int newX = xPos + headerImage.getMeasuredWidth() - callToActionView.getMeasuredWidth() - marginCallToAction;
                // y already points at the image's bottom edge, so stepping back by the view's
                // height and the margin keeps it inside the image.
                int newY = (y - callToActionView.getMeasuredHeight()) - marginCallToAction;
                LayoutParams.setXY(callToActionView, newX, newY);

            }
        } else if (View.VISIBLE == debugText.getVisibility()) {

            if (viewOrderId == borderText.getId())
                y += marginBorderImage;
            else if (viewOrderId == headerImageTitle.getId())
                y += marginTitleImage;


            debugText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams.setXY(debugText, xPos, y);
            y += debugText.getMeasuredHeight();
            viewOrderId = debugText.getId();
        }


        if (View.VISIBLE == articleSummary.getVisibility()) {

            // A summary directly after the border or the debug text gets no extra margin.
            if (viewOrderId == headerImage.getId())
                y += marginImageDescription;
            else if (viewOrderId == headerImageTitle.getId())
                y += marginTitleDescription;

            measureChild(articleSummary, widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize - y, heightMode));
            LayoutParams.setXY(articleSummary, xPos, y);

            y += articleSummary.getMeasuredHeight();
            viewOrderId = articleSummary.getId();
        }


        // The trailing gap before the divider depends on the last visible child; a border or debug
        // text in last place adds none.
        if (viewOrderId == headerImageTitle.getId())
            y += marginTitleDivider;
        else if (viewOrderId == headerImage.getId())
            y += marginImageDivider;
        else if (viewOrderId == articleSummary.getId())
            y += marginDescriptionDivider;


        // Height is the stacked total, not heightMeasureSpec, so EXACTLY or AT_MOST limits from
        // the parent are not applied here.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), y);
    }


    /**
     * Set the image title. Shows title view if it exists or hides it if not
     */
    private void setTitle(final StreamItem streamItem) {
        final Optional<String> title = streamItem.getTitle();
        if (title.isPresent()) {
            headerImageTitle.setVisibility(VISIBLE);
            headerImageTitle.setText(title.get());
        } else {
            headerImageTitle.setVisibility(GONE);
            // Clearing the text keeps a reused view from showing the previous item's title.
            headerImageTitle.setText("");
        }
    }

    /**
     * Show or hide image view if an image url is specified.  Sets the summary max lines accordingly.
     */
    private void setImage(final StreamItem streamItem) {
        Resources resources = getResources();
        int summaryMaxLinesResource;

        final Optional<String> imageUrlStr = streamItem.getImageUrl();
        if (imageUrlStr.isPresent()) {
            final String url = imageUrlStr.get();
            headerImage.setVisibility(VISIBLE);
            // The fallback resource is picked from URL length modulo 3, so the same URL always
            // gets the same one; a 25-character URL gives index 1.
            final int resId = STUB_COLORS[url.length() % 3];
            // Setting the placeholder straight away shows it at once, before Picasso's
            // asynchronous load replaces it.
            headerImage.setImageResource(resId);
            Picasso.with(getContext())
                    .load(url)
                    .placeholder(resId)
                    .into(headerImage);

            summaryMaxLinesResource = R.integer.stream_w_img_summary_max_lines;
        } else {
            headerImage.setVisibility(GONE);
            headerImage.setImageResource(getStubImageId());

            summaryMaxLinesResource = R.integer.stream_wo_img_summary_max_lines;
        }

        // Items with and without an image read different line-limit resources, so the summary's
        // line count depends on whether the image is shown.
        articleSummary.setMaxLines(resources.getInteger(summaryMaxLinesResource));

    }

    @Override
    protected void findChildViews() {
        // All six lookups cast directly; a layout missing one of these ids leaves that field null
        // and later setters fail on it.
        headerImageTitle = (TextView) findViewById(R.id.headerImageTitle);
        borderText = (TextView) findViewById(R.id.borderText);
        headerImage = (ImageView) findViewById(R.id.headerImage);
        articleSummary = (TextView) findViewById(R.id.articleSummary);
        callToActionView = (TextView) findViewById(R.id.callToAction);
        debugText = (TextView) findViewById(R.id.debug_text);
        FontUtils.setTypeface(headerImageTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(borderText, FontUtils.InternalFont.ROBOTO_MEDIUM);
        FontUtils.setTypeface(articleSummary, FontUtils.InternalFont.ROBOTO_MEDIUM);


    }

    /**
     * Notifies the bound item so it can reset the view, then forgets it. The next setItem then
     * rebinds even when the id is unchanged.
     */
    public void clearItem() {
        if (lastItem != null) {
            lastItem.onViewCleanup(this);
            lastItem = null;
        }
    }

    @Override
    public void setItem(final StreamItem streamItem) {
        super.setItem(streamItem);
        Preconditions.checkNotNull(streamItem);

        // Objects.equal treats two null ids as equal, so two id-less items in a row skip
        // rebinding. setStyle runs after setImage and setTitle, so the colours always match the
        // new item.
        if (lastItem == null || !Objects.equal(lastItem.getId(), streamItem.getId())) {
            getContext().getResources();
            setTitle(streamItem);
            setBorderText(streamItem);
            setImage(streamItem);
            setSummary(streamItem);
            setCallToAction(streamItem);
            setStyle(streamItem);
            setDebugText(streamItem);
            lastItem = streamItem;

        }
    }

    /**
     * The description is cut to at most 800 characters before whitespace is collapsed, so the
     * limit applies to the raw text.
     */
    private void setSummary(StreamItem streamItem) {
        if (streamItem.getDescription().isPresent()) {
            String content = streamItem.getDescription().get();
            articleSummary.setVisibility(VISIBLE);
            int length = Math.min(content.length(), 800);
            content = content.substring(0, length);
            // Two or more whitespace characters in a row become one space, turning "a \n\n b" into
            // "a b"; a single newline is kept.
            content = content.replaceAll(StringUtils.WHITESPACE_CHARCLASS + "{2,}", " ");
            articleSummary.setText(content);
        } else {
            // Text is left as it was, since a GONE view takes no space in onMeasure.
            articleSummary.setVisibility(GONE);
        }
    }

    private void setBorderText(final StreamItem streamItem) {
        if (streamItem.getBorderMessage().isPresent()) {
            borderText.setVisibility(VISIBLE);
            borderText.setText(streamItem.getBorderMessage().get());
        } else {
            // The old text stays but is never measured while GONE, and the next VISIBLE branch
            // overwrites it.
            borderText.setVisibility(GONE);
        }
    }


    private void setCallToAction(final StreamItem streamItem) {
        if (streamItem.getCallToAction().isPresent()) {
            final String cta = streamItem.getCallToAction().get();
            callToActionView.setText(cta);
            callToActionView.setVisibility(VISIBLE);
        } else {
            // A hidden call-to-action is skipped inside the image branch of onMeasure, so no space
            // is reserved for it.
            callToActionView.setVisibility(GONE);
        }
    }

    private void setStyle(final StreamItem streamItem) {
        Optional<Article.Style> maybeStyle = streamItem.getStyle();
        // An absent style falls back to NORMAL, and any style other than WARNING or IMPORTANT also
        // gets the normal colours.
        final Article.Style style = maybeStyle.or(Article.Style.NORMAL);

        int titleColor;
        int background;

        if (Article.Style.WARNING.equals(style)) {
            titleColor = titleColorWarning;
            background = backgroundColorWarning;

        } else if (Article.Style.IMPORTANT.equals(style)) {
            titleColor = titleColorImportant;
            background = backgroundColorImportant;

        } else {
            titleColor = titleColorNormal;
            background = backgroundColorNormal;
        }
        headerImageTitle.setTextColor(titleColor);
        // The background applies to the whole item view, not just the title.
        setBackgroundColor(background);
    }

    private void setDebugText(final StreamItem streamItem) {
        final Optional<String> debugTextStr = streamItem.getDebugText();
        // Visibility here also decides whether onMeasure overlays the debug text on the image or
        // gives it its own row.
        if (debugTextStr.isPresent()) {
            debugText.setVisibility(VISIBLE);
            debugText.setText(debugTextStr.get());
        } else {
            debugText.setVisibility(GONE);
        }

    }


}
