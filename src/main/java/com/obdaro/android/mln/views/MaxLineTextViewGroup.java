/*
 * Stacks TextView children top to bottom and caps the total number of text lines shown across all
 * of them at a configured limit. onMeasure walks the children in order, reserves the minimum lines
 * of every later child, clamps each child's max lines to what is left, and counts how many
 * children fit before lines or height run out. That count is kept in visibleViews. onLayout then
 * shows only that many children and sets the rest to GONE, so it relies on a measure pass having
 * run first.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.view.MeasureUtils;

public class MaxLineTextViewGroup extends ViewGroup{
    private final int maxLines;
    private int visibleViews = 0;

    public MaxLineTextViewGroup(Context context) {
        this(context, null);
    }

    public MaxLineTextViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxLineTextViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.MaxLineTextViewGroup);
        // Reads index 0 of the styleable, defaulting to 0; with 0, onMeasure breaks after the
        // first child because linesShown >= 0 always holds.
        maxLines = array.getInt(0,0);
        array.recycle();
    }

    @Override
    public void onViewAdded(View child) {
        // Only TextViews are accepted so the casts in onMeasure and onLayout cannot fail.
        if(!(child instanceof TextView)){
            throw new IllegalArgumentException("Added view does not extends from TextView " + child);
        }
        super.onViewAdded(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        final int viewCount = getChildCount();
        // Starts as the sum of every child's minimum lines; inside the loop it drops to the
        // minimums of the children after the current one.
        int linesOfMinRemaining = 0;
        int i;
        for(i = 0; i < viewCount; i++){
            final TextView textView = (TextView)getChildAt(i);
            linesOfMinRemaining += textView.getMinLines();
        }

        final int myHeight = getMeasuredHeight();
        final int widthMeasureSpecMinusPadding = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),MeasureSpec.AT_MOST);
        int myUsedHeight = 0;
        int linesShown = 0;
        visibleViews = 0;
        for(i = 0; i < viewCount; i++){
            final TextView textView = (TextView)getChildAt(i);
            // The child's own max lines is saved once, because setMaxLines below overwrites it and
            // later passes would otherwise start from the clamped value.
            if(textView.getTag(R.id.tag_save_max_lines) == null){
                textView.setTag(R.id.tag_save_max_lines,textView.getMaxLines());
            }
            int maxLines = (Integer) textView.getTag(R.id.tag_save_max_lines);
            linesOfMinRemaining -= textView.getMinLines();//One less view, so one set of minimum less
            // With a limit of 5 and three children of min 1 and max 10: the first gets 5-0-2=3; if
            // it shows 3 lines the second gets 5-3-1=1, then the third gets 1, making 5 in all.
            final int linesAllowed = MaxLineTextViewGroup.this.maxLines - linesShown - linesOfMinRemaining;
            final int allowedMaxLines = Math.min(maxLines,Math.max(textView.getMinLines(),linesAllowed));
            textView.setMaxLines(allowedMaxLines);

            textView.measure(widthMeasureSpecMinusPadding, MeasureSpec.makeMeasureSpec(myHeight - myUsedHeight,MeasureSpec.AT_MOST));
            //only used height
            myUsedHeight += MeasureUtils.getMarginHeight(textView)
                    + textView.getMeasuredHeight();
            linesShown += Math.min(allowedMaxLines,textView.getLineCount());
            visibleViews++;

            // Children after the break are not measured this pass and are hidden in onLayout.
            if(myUsedHeight >= myHeight || linesShown >= MaxLineTextViewGroup.this.maxLines){
                break;
            }
        }
        // Unless the height is exact, it shrinks to the children's used height, never above the
        // measured height.
        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), Math.min(myUsedHeight,myHeight));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int viewCount = getChildCount();
        final View entireCard = this;
        for(int i = 0; i < viewCount; i++){
            //If we are the first views 0 .. so if we are less than visible views then set to VISIBLE or set to GONE
            getChildAt(i).setVisibility(i < visibleViews ? View.VISIBLE : View.GONE);
        }
        int currentTop = entireCard.getPaddingTop();
        final int childLeft = entireCard.getPaddingLeft();

        for(int i = 0; i < visibleViews; i++){
            final View view = getChildAt(i);

            if(view.getVisibility() == View.VISIBLE) {
                currentTop += MeasureUtils.getMarginTop(view);
                view.layout(childLeft, currentTop, childLeft + view.getMeasuredWidth(), currentTop + view.getMeasuredHeight());
            }

            currentTop += MeasureUtils.getMarginHeight(view)
                    + view.getMeasuredHeight();
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children declared in XML get margin params, whose margins measure and layout add to each
        // child's height.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
