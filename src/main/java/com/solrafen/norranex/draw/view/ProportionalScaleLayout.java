/*
 * Lays out one child so that its box keeps the aspect ratio srcWidth:srcHeight from its layout
 * params, fitted inside the padded area and centred. onMeasure works out the fitted size and
 * writes half of the leftover space into each of the child's margins, so a match-parent child
 * measured with those margins shrinks to the fitted box. onLayout then places the child at the
 * padding plus its left and top margins. Adding a second child throws.
 */
package com.solrafen.norranex.draw.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ProportionalScaleLayout extends ViewGroup {

    private static final String TAG = ProportionalScaleLayout.class.getSimpleName();

    public ProportionalScaleLayout(Context context) {
        super(context);
    }

    public ProportionalScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ProportionalScaleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Any existing child makes this throw, so the layout holds at most one view.
        if (getChildCount() > 0) {
            throw new IllegalStateException("Can not add more than one view");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getChildCount() < 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        View child = getChildAt(0);
        // The cast is safe because checkLayoutParams and both generateLayoutParams overrides only
        // yield this class's LayoutParams.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int srcWidth = lp.srcWidth;
        int srcHeight = lp.srcHeight;

        Log.v(TAG, "Src size: [ " + srcWidth + ", " + srcHeight + " ]");

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // A zero srcHeight would divide by zero, so scaling is skipped and the margins keep their
        // previous values. Params inflated from XML have srcWidth and srcHeight at 0 unless code
        // sets them.
        if (srcHeight != 0) {
            double newDw, newDh;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int availableWidth = width - paddingX;
            int availableHeight = height - paddingY;
            // Fit to width first, then to height if that is too tall. With 1000x800 available and
            // a 400x300 source, the ratio is 1.333 and the result is 1000x750. With only 600 of
            // height, 750 is too tall, so the result becomes 800x600.
            double sourceAspectRatio = (double) srcWidth / srcHeight;
            newDw = availableWidth;
            newDh = availableWidth / sourceAspectRatio;
            if (newDh > availableHeight) {
                newDw = availableHeight * sourceAspectRatio;
                newDh = availableHeight;
            }

            int restX = availableWidth - (int) newDw;
            int restY = availableHeight - (int) newDh;

            // Integer halving centres the child. Continuing the example, restX = 200 gives 100 on
            // each side, while an odd rest such as 51 gives 25 and 25, leaving one pixel unused.
            lp.leftMargin = restX / 2;
            lp.rightMargin = restX / 2;
            lp.topMargin = restY / 2;
            lp.bottomMargin = restY / 2;

            Log.v(TAG, "Measured size: [ " + newDw + ", " + newDh + " ]");
        } else {
            Log.v(TAG, "SrcHeight = 0. Measure size skipped.");
        }
        // Padding and the margins just set are subtracted from the parent specs, so the child's
        // measured size comes out as the fitted box.
        measureChildWithMargins(child, widthMeasureSpec, paddingX, heightMeasureSpec, paddingY);
        // Records this layout's own size from the incoming specs. It does not depend on the child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() >= 1) {
            int pL = getPaddingLeft();
            int pT = getPaddingTop();
            View view = getChildAt(0);
            // The right and bottom margins are not read here. The position is fully set by padding
            // plus the left and top margins.
            layoutView(view, pL, pT, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params carry a source size of 0, so no aspect scaling happens until srcWidth and
        // srcHeight are set.
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The width and height are kept, but any margins and source size are not carried over.
        return new LayoutParams(p.width, p.height, 0, 0);
    }

    private void layoutView(View view, int left, int top, int width, int height) {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();
        int l = left + marginLayoutParams.leftMargin;
        int t = top + marginLayoutParams.topMargin;
        view.layout(l, t, l + width, t + height);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public int srcWidth = 0;
        public int srcHeight = 0;

        public LayoutParams(int width, int height, int srcWidth, int srcHeight) {
            super(width, height);
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
