/*
 * Lays out one list row with an optional square image on the left, a vertical stack of text views,
 * and an optional remove button pinned to the right edge. addView sorts each child into one of
 * these roles as it is added, and gives every text view after the first a top margin equal to the
 * configured spacing. onMeasure sizes the button first, then measures the text views to get the
 * block height, derives the image size from that height, and measures the texts again in the width
 * left beside the image. onLayout places the children from those measurements, using the text
 * block height that onMeasure stored for vertical centering.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.norranex.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A implementation of default layout for list items.<br/>
 * This layout consists from text view(s), image view, and remove from list button.<br/>
 * Styled attributes set the spacing between text views, whether the text block is centered,
 * and the minimal and maximal image size (the image is square).
 */
public class DefaultItemLayout extends ViewGroup {
    /**
     * Text views in the order they were added, which is their top-to-bottom order; the first one
     * is the only one without the spacing margin.
     */
    private List<View> textViewList = new ArrayList<View>();
    /**
     * Null when no image child was added; measure and layout then skip it.
     */
    private View image = null;
    private View removeButton = null;

    /**
     * Read from styled attribute index 0 and used as the top margin of each text view except the
     * first.
     */
    private int verticalSpacing = 0;
    private boolean centerMainBlock;
    /**
     * Zero disables this bound, and likewise for maxImageSize.
     */
    private int minImageSize = 0;
    private int maxImageSize = 0;

    /**
     * Written by onMeasure and read by onLayout to center the text block.
     */
    private int measuredTextBlockHeight = 0;

    /**
     * This constructor reads no attributes, so spacing stays 0, centering is off and the image
     * size is not clamped.
     */
    public DefaultItemLayout(Context context) {
        super(context);
    }

    public DefaultItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public DefaultItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(21)
    public DefaultItemLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A text view's params are cast to this class's LayoutParams, so any other params type
        // throws ClassCastException. The ImageButton test comes before the ImageView test because
        // ImageButton is an ImageView subclass.
        if (child instanceof TextView) {
            params = addMainView(child, (LayoutParams)params);
        } else if (removeButton == null && child instanceof ImageButton) {
            // Only the first ImageButton becomes the button; a later one becomes the image if no
            // image was added yet, since it is also an ImageView.
            removeButton = child;
        } else if (image == null && child instanceof ImageView) {
            image = child;
        } else if (child instanceof ViewStub) {
            // ViewStubs are accepted as they are.
        } else {
            throw new IllegalArgumentException("Child view must be TextView, ImageButton, or ImageView");
        }

        // Text views after the first are added with the copied params that carry the spacing
        // margin.
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        int usedWidth = 0;
        int usedHeight = 0;
        int availableHeight = 0;

        if (removeButton != null) {
            // The button is measured first so its width is reserved before the text views get
            // theirs.
            measureChildWithMargins(removeButton, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
            usedWidth += getMeasuredWidthWithMargins(removeButton);
        }

        // First pass: each text view is measured below the ones before it to sum the block height;
        // usedHeight is still 0 here.
        availableHeight = usedHeight;
        for (View textView : textViewList) {
            measureChildWithMargins(textView, widthMeasureSpec, usedWidth, heightMeasureSpec, availableHeight);
            availableHeight += getMeasuredHeightWithMargins(textView);
        }
        measuredTextBlockHeight = availableHeight;
        // Example: two texts of 40 and 30 px with spacing 8 give 78; with a suggested minimum of
        // 100 the image starts at 100 before clamping.
        int imageSize = availableHeight;
        if (imageSize < getSuggestedMinimumHeight()) {
            imageSize = getSuggestedMinimumHeight();
        }

        int imageHeightWithMargins = 0;
        int mainViewsHeight = 0;
        if (image != null) {
            measureImage(imageSize);
            imageHeightWithMargins = getMeasuredHeightWithMargins(image);
            usedWidth += getMeasuredWidthWithMargins(image);

            // Second pass is needed because the image now takes width, so texts may wrap and
            // change height; the stored block height is replaced.
            for (View view : textViewList) {
                measureChildWithMargins(view, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight);
                mainViewsHeight += getMeasuredHeightWithMargins(view);
                usedHeight += getMeasuredHeightWithMargins(view);
            }
            measuredTextBlockHeight = mainViewsHeight;
        } else {
            mainViewsHeight += availableHeight;
        }

        // Height is the taller of image and text block plus vertical padding, floored at the
        // suggested minimum. Width is always the spec size, whatever the spec mode.
        int height = (imageHeightWithMargins > mainViewsHeight ? imageHeightWithMargins : mainViewsHeight)
                        + (getPaddingTop() + getPaddingBottom());
        if (height < getSuggestedMinimumHeight()) {
            height = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(specWidthSize, height);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Returns the internal list itself, so changes to it affect later measure and layout.
     */
    public Collection<View> getMainViews() {
        return textViewList;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        // Height inside the padding, used for centering the image, button and text block.
        final int availableHeight = b - t - paddingTop - paddingBottom;

        int leftX = paddingLeft;

        if (image != null) {
            int imageY = paddingTop + calcVerticalOffset(image, availableHeight);
            layoutView(image, leftX, imageY, image.getMeasuredWidth(), image.getMeasuredHeight());

            // The image has just been laid out, so getWidth here equals its measured width.
            leftX = getWidthWithMargins(image) + paddingLeft;
        }

        final int textLeft = leftX;
        final int rightCornerX = (r - l) - paddingRight;
        int textY = paddingTop;
        if (centerMainBlock) {
            // Example: available height 120 and block 78 move the block down by 21.
            textY += (availableHeight - measuredTextBlockHeight) / 2;
        }
        int maxMainViewRight = 0;
        for (View view : textViewList) {
            int textViewRight
                    = layoutView(view, textLeft, textY, view.getMeasuredWidth(), view.getMeasuredHeight());
            maxMainViewRight = Math.max(maxMainViewRight, textViewRight);

            textY += getHeightWithMargins(view);
        }

        if (removeButton != null) {
            int removeButtonY = paddingTop + calcVerticalOffset(removeButton, availableHeight);
            // The button's right margin edge sits at the right padding edge; layoutView adds its
            // left margin.
            layoutView(removeButton, rightCornerX - getMeasuredWidthWithMargins(removeButton), removeButtonY,
                       removeButton.getMeasuredWidth(), removeButton.getMeasuredHeight());
        }
    }

    /**
     * Returns the right edge including the right margin.
     */
    private int layoutView(View view, int x, int y, int w, int h) {
        MarginLayoutParams viewLP = (MarginLayoutParams)view.getLayoutParams();
        int viewX = x + viewLP.leftMargin;
        int viewY = y + viewLP.topMargin;

        view.layout(viewX, viewY, viewX + w, viewY + h);

        return viewX + w + viewLP.rightMargin;
    }

    /**
     * Returns 0 unless the view's params set centerVertical. Example: available 100, view 40, top
     * margin 4, bottom 0 gives 30 + 4 - 0 = 34.
     */
    private int calcVerticalOffset(View view, int availableHeight) {
        LayoutParams imageLP = (LayoutParams)view.getLayoutParams();
        int viewHeight = view.getMeasuredHeight();
        int vOffset = 0;
        if (imageLP.centerVertical) {
            vOffset = (availableHeight - viewHeight) / 2 + imageLP.topMargin - imageLP.bottomMargin;
        }
        return vOffset;
    }

    private int getWidthWithMargins(View child) {
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();

        // Uses the laid-out width, so it is only meaningful after layout.
        return child.getWidth() +  params.leftMargin + params.rightMargin;
    }

    private int getHeightWithMargins(View child) {
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();

        return (child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
    }

    private int getMeasuredWidthWithMargins(View child) {
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();

        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }

    private int getMeasuredHeightWithMargins(View child) {
        MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();

        return (child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
    }

    /**
     * The image is square, measured EXACTLY in both dimensions. Example: with min 48 and max 96, a
     * text height of 120 gives 96 and 30 gives 48.
     */
    private void measureImage(int textBlockMeasuredHeight) {
        int imageSize = textBlockMeasuredHeight;
        if (minImageSize > 0 && imageSize < minImageSize) {
            imageSize = minImageSize;
        }
        if (maxImageSize > 0 && imageSize > maxImageSize) {
            imageSize = maxImageSize;
        }
        int measureSpecSize = MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY);
        image.measure(measureSpecSize, measureSpecSize);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Values are read by their position in the styleable: spacing, centering, min size, max
        // size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultItemLayout, defStyleAttr,
                defStyleRes);

        verticalSpacing = (int)a.getDimension(0, 0);
        centerMainBlock = a.getBoolean(1, false);
        minImageSize = (int)a.getDimension(2, 0);
        maxImageSize = (int)a.getDimension(3, 0);

        // The TypedArray must be recycled once read, as the platform requires.
        a.recycle();
    }

    private LayoutParams addMainView(View child, LayoutParams lp) {
        // The spacing is set on a copy of the params, so the object passed to addView is not
        // changed.
        boolean isFirstView = textViewList.isEmpty();
        if (!isFirstView) {
            LayoutParams newLP = new LayoutParams(lp);
            newLP.topMargin = verticalSpacing;
            lp = newLP;
        }

        textViewList.add(child);

        return lp;
    }

    /**
     * Per-child layout information associated with DefaultItemLayout.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /**
         * Read from index 0 of the child styleable; only calcVerticalOffset uses it, which is
         * called for the image and the button.
         */
        private boolean centerVertical = false;

        /**
         * Copies centerVertical as well, which the MarginLayoutParams copy alone would drop.
         */
        public LayoutParams(LayoutParams source) {
            super(source);
            centerVertical = source.centerVertical;
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs,
                                                    R.styleable.DefaultItemLayout_Layout);
            centerVertical = a.getBoolean(0, false);

            a.recycle();
        }
    }
}
