/*
 * Shows chart legend entries as a scrollable grid of rows, each with a colour swatch and a label,
 * in up to maxColumnCount columns. onMeasure works in two passes: the first records the widest
 * child per column and fits those widths to the width spec, and the second measures children again
 * at exact column widths to record each row's height. onLayout then places children row by row
 * using those column widths and row heights. Touches feed a gesture detector that drives an
 * OverScroller, and computeScroll applies its offsets. Scrolling is clamped to the last measured
 * content size minus the current view size.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

class SChartLegendView extends ViewGroup {
    private static final String TAG = SChartLegendView.class.getSimpleName();
    /**
     * Pixel value, not dp. It is static, so every constructor call overwrites it for all
     * instances.
     */
    private static int paddingDp = 0;

    private int mHeightMeasure;
    private int mWidthMeasure;
    public int[] originalMeasurementsHeight;
    public int[] originalMeasurementsWidth;
    public int[] calculateMeasurementsWidth;
    private int screenHeight;
    private int screenWidth;
    private int scrollPositionY;
    private int scrollPositionX;

    boolean hasCenter = false;
    private boolean needScroll = false;
    private int columnCount = 1;
    /**
     * Integer.MIN_VALUE marks the row count as not yet computed. calculateColumnAndRowCount must
     * set it before getRowHeight allocates, because a negative array size would throw.
     */
    private int rowCount = Integer.MIN_VALUE;
    private int maxColumnCount = 1;
    private int maxRowCount = 1;
    private int columnSpec = 0;
    private int rowSpec = 0;
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stopping the scroller on touch-down halts a running fling. Returning true lets the
            // detector go on to report scrolls and flings.
            overScroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            overScroller.forceFinished(true);
            // The fling starts from the current offset, with velocities negated so that swiping
            // left moves the content right. Its bounds are 0 through the content size minus the
            // view size.
            overScroller.fling(scrollPositionX, scrollPositionY, (int) -velocityX, (int) -velocityY, 0, getMaxHorizontal(), 0, getMaxVertical());
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            overScroller.forceFinished(true);
            int dx = (int) distanceX;
            int dy = (int) distanceY;

            // The offset is clamped by shrinking dx or dy. Example: at scrollPositionX 10, a
            // distanceX of -25 gives scrollX -15, so dx becomes -10 and the scroll stops exactly
            // at 0.
            int scrollX = scrollPositionX + dx;
            int scrollY = scrollPositionY + dy;

            if (scrollX < 0) {
                dx -= scrollX;
            } else if (scrollX > getMaxHorizontal()) {
                dx -= scrollX - getMaxHorizontal();
            }
            if (scrollY < 0) {
                dy -= scrollY;
            } else if (scrollY > getMaxVertical()) {
                dy -= scrollY - getMaxVertical();
            }

            // A zero-duration startScroll makes the jump go through computeScroll, so
            // scrollPositionX and scrollPositionY stay the one source of the offset.
            overScroller.startScroll(scrollPositionX, scrollPositionY, dx, dy, 0);
            ViewCompat.postInvalidateOnAnimation(SChartLegendView.this);
            return true;
        }
    };
    private GestureDetectorCompat gestureDetector;

    private OverScroller overScroller;

    public SChartLegendView(Context context) {
        this(context, null);
    }

    public SChartLegendView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.chartLegendViewStyle);
    }

    public SChartLegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);
        overScroller = new OverScroller(getContext());
        setFocusable(true);
        setWillNotDraw(false);
        // Padding applied to every legend item created by setLegendItems.
        paddingDp = Utils.getPixelsFromDp(getContext(), 4.0F);
    }

    /**
     * An empty list leaves the current items in place; any other list replaces all children. Each
     * item is inflated without attaching, styled from the app theme, and then added, so it
     * receives this view's default layout params.
     */
    public void setLegendItems(List<LegendItem> data) {
        if (!data.isEmpty()) {
            removeAllViews();
            int backgroundId = ViewUtils.getSelectableBackgroundResId(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (LegendItem item : data) {
                LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.chart_legend_item, this, false);
                TextView label = (TextView) itemView.findViewById(R.id.legend_value);
                LinearLayout color = (LinearLayout) itemView.findViewById(R.id.legend_color);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setBackgroundResource(backgroundId);
                itemView.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
                label.setTextColor(NorranexApplication.getAppTheme().getListHeaderColor());
                label.setText(item.getLable());
                Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
                label.setTypeface(typeFaceOneOf);
                color.setBackgroundColor(item.getColor());
                addView(itemView);
            }
        }
    }

    /**
     * Replaces the background with a solid rounded rectangle with 6dp corners.
     */
    public void setCustomBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(Utils.getPixelsFromDp(getContext(), 6.0F));
        ViewUtils.setBackgroundDrawable(this, gd);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // needScroll is true only when the content is taller than the view. In that case the
        // parent is asked not to take the gesture, so vertical drags scroll the legend and not an
        // enclosing scroller.
        if (needScroll) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewUtils.processInnerScroll(this, event);
        // Events the gesture detector does not consume fall through to the default View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While the scroller is animating, its position becomes the stored offset and is applied
        // with scrollTo.
        if (overScroller.computeScrollOffset()) {
            scrollPositionX = overScroller.getCurrX();
            scrollPositionY = overScroller.getCurrY();
            scrollTo(scrollPositionX, scrollPositionY);
        } else {
            // Once the animation is done, springBack starts a return animation if the offset lies
            // outside 0 through the maximum, for example after the content shrinks.
            overScroller.springBack(scrollPositionX, scrollPositionY, 0, getMaxHorizontal(), 0, getMaxVertical());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // mHeightMeasure comes from the preceding onMeasure, so this compares the full content
        // height with the height actually granted.
        needScroll = mHeightMeasure > screenHeight;
    }

    private int getMaxHorizontal() {
        // Never negative: content narrower than the view gives 0, which disables horizontal
        // scrolling.
        return Math.max(0, mWidthMeasure - screenWidth);
    }

    private int getMaxVertical() {
        return Math.max(0, mHeightMeasure - screenHeight);
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // Together with computeVerticalScrollRange, this sizes the scrollbar thumb as the visible
        // height over the full content height.
        return screenHeight;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mHeightMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Clearing the arrays first makes the lazy getters allocate new arrays sized to the
        // current column and row counts.
        invalidateValues();
        calculateColumnAndRowCount();
        if (!hasCenter) {
            int width = getResources().getDisplayMetrics().widthPixels;
            // Without centring, the width is limited to 20% of the screen, and the MIN_VALUE mode
            // is AT_MOST. Example: a screen 1080px wide gives an AT_MOST spec of 216.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width * 2 / 10, Integer.MIN_VALUE);
        }

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        int widthSpecSansPadding = adjust(widthMeasureSpec, -hPadding);
        int heightSpecSansPadding = adjust(heightMeasureSpec, -vPadding);

        measureChildrenWithMargins(widthSpecSansPadding, heightSpecSansPadding, true);
        // The first pass must finish before this call, because getMaxWidthMeasure fits the
        // recorded widest-per-column values into calculateMeasurementsWidth. The second pass reads
        // those fitted widths.
        int widthViewWithMargins = getMaxWidthMeasure(widthMeasureSpec);

        measureChildrenWithMargins(widthSpecSansPadding, heightSpecSansPadding, false);
        int heightViewWithMargins = calculateMaxRowHeight();

        mWidthMeasure = Math.max(widthViewWithMargins + hPadding, getSuggestedMinimumWidth());
        mHeightMeasure = Math.max(heightViewWithMargins + vPadding, getSuggestedMinimumHeight());
        int maxHeightView = getMaxHeightView();
        // When centred, the reported height is capped to the sum of the first maxRowCount rows.
        // The rest is reached by scrolling, because mHeightMeasure keeps the full height.
        int i = hasCenter ? Math.min(maxHeightView, mHeightMeasure) : mHeightMeasure;
        int measuredWidth = resolveSize(mWidthMeasure, widthMeasureSpec);
        int measuredHeight = resolveSize(i, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        int cellXWithPadding = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children fill the grid in row-major order. Example: with 3 columns, child 4 is at
            // row 1, column 1.
            int row = i / columnCount;
            int col = i % columnCount;
            if (col == 0) {
                cellXWithPadding = getPaddingLeft();
            } else {
                // x is the running sum of the fitted widths of the columns to its left. The child
                // keeps its own measured width inside the cell.
                cellXWithPadding += getCalculateColumnWidth()[col - 1];
            }
            int childHeightSpec = getRowHeight()[row];
            int cellYWithPadding = y;

            child.layout(cellXWithPadding, cellYWithPadding, cellXWithPadding + child.getMeasuredWidth(), cellYWithPadding + childHeightSpec);
            // y moves down by the row's recorded height only after the last column, so every cell
            // in a row shares one top edge.
            if (col == (columnCount - 1)) {
                y = y + childHeightSpec;
            }
        }
    }

    static int adjust(int measureSpec, int delta) {
        // The delta is applied before extracting the size, and the original mode is kept. This is
        // how padding is removed from the incoming spec.
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(measureSpec + delta), MeasureSpec.getMode(measureSpec));
    }

    private void measureChildrenWithMargins(int widthSpec, int heightSpec, boolean firstPass) {
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != GONE) {
                int col = i % columnCount;
                LayoutParams lp = c.getLayoutParams();
                // The first pass measures children under the parent spec to find natural column
                // widths. The second pass forces each child to its column's fitted width with
                // EXACTLY, so the wrapped text yields the correct row height.
                if (firstPass) {
                    measureChildWithMargins2(c, widthSpec, heightSpec, lp.width, lp.height);
                    int measurement = getMeasurementIncludingMargin(c, true);

                    recordMaxColumnWidth(col, measurement);

                } else {
                    int row = i / columnCount;

                    int columnWith = calculateMeasurementsWidth[col];
                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(columnWith, MeasureSpec.EXACTLY);
                    measureChildWithMargins2(c, childWidthMeasureSpec, heightSpec, columnWith, lp.height);

                    int measurement = getMeasurementIncludingMargin(c, false);
                    recordMaxRowHeight(row, measurement);
                }
            }
        }
    }

    private void measureChildWithMargins2(View child, int parentWidthSpec, int parentHeightSpec, int childWidth, int childHeight) {
        int childWidthSpec = getChildMeasureSpec(parentWidthSpec, getMargin(true), childWidth);
        int childHeightSpec = getChildMeasureSpec(parentHeightSpec, getMargin(false), childHeight);
        child.measure(childWidthSpec, childHeightSpec);
    }

    private void calculateColumnAndRowCount() {
        int childCount = getChildCount();
        // The column count is the child count if that is below maxColumnCount, otherwise
        // maxColumnCount. Example: 7 children with a maximum of 3 give 3 columns and 7/3 = 2 rows,
        // plus 1 for the remainder, so 3 rows. With no children, both counts fall back to 1 so
        // later divisions and array indexing stay valid.
        columnCount = childCount < maxColumnCount ? childCount : maxColumnCount;
        if (columnCount != 0) {
            int rowMod = childCount % columnCount;
            int row = childCount / columnCount;
            if (rowMod > 0) {
                row++;
            }
            rowCount = row;
        } else {
            columnCount = 1;
            rowCount = 1;
        }
    }

    private int getMaxWidthMeasure(int widthMeasureSpec) {
        int i = 0;
        int maxSize = calculateMaxColumnWidth();

        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // With EXACTLY, natural widths are kept only if they sum to exactly the size. With
        // AT_MOST, they are kept if they fit. With UNSPECIFIED, the bounds equal their own sum, so
        // they are always kept.
        switch (mode) {
            case MeasureSpec.EXACTLY:
                i = getMeasure(size, size);
                break;
            case MeasureSpec.AT_MOST:
                i = getMeasure(0, size);
                break;
            case MeasureSpec.UNSPECIFIED:
                i = getMeasure(0, maxSize);
                break;
            default:
                assert false;
                break;
        }
        return i;
    }

    private void copyMeasurementsWidthArray() {
        calculateMeasurementsWidth = originalMeasurementsWidth.clone();
    }

    private int getMeasure(int min, int max) {
        int maxSize;
        maxSize = calculateMaxColumnWidth();
        // Natural widths that fit between min and max are copied unchanged; otherwise the columns
        // are redistributed to span max.
        if (min <= maxSize && maxSize <= max) {
            copyMeasurementsWidthArray();
        } else {
            recalculateMaxColumnWidth(max);
        }
        return getCalculateWidth();
    }

    private void recalculateMaxColumnWidth(int maxWidth) {
        int width = 0;
        // Columns narrower than an even share keep their width, and wider ones split what is left.
        // Example: widths [30, 60] with max 80 give a share of 40. The first column keeps 30, and
        // the second gets 80 - 30 = 50.
        int columnWidth = maxWidth / columnCount;
        int count = 0;
        for (int i = 0; i < originalMeasurementsWidth.length; i++) {
            if (originalMeasurementsWidth[i] < columnWidth) {
                getCalculateColumnWidth()[i] = originalMeasurementsWidth[i];
                width += getCalculateColumnWidth()[i];
                count++;
            }
        }
        int residual = maxWidth - width;
        int otherWidth = count < columnCount ? residual / (columnCount - count) : 0;
        for (int j = 0; j < originalMeasurementsWidth.length; j++) {
            if (originalMeasurementsWidth[j] > columnWidth) {
                getCalculateColumnWidth()[j] = otherWidth;
            }
        }
    }

    private int getCalculateWidth() {
        int maxValue = calculateMeasurementsWidth[0];
        for (int i = 1; i < calculateMeasurementsWidth.length; i++) {
            maxValue += calculateMeasurementsWidth[i];
        }
        return maxValue;
    }

    private int calculateMaxRowHeight() {
        // Sum of all recorded row heights, which is the content height before padding.
        int maxValue = getRowHeight()[0];
        for (int i = 1; i < originalMeasurementsHeight.length; i++) {
            maxValue += originalMeasurementsHeight[i];
        }
        return maxValue;
    }

    public int calculateMaxColumnWidth() {
        // Sum of the natural column widths. Index 0 goes through the getter so the array exists
        // even if no child was measured.
        int maxValue = getColumnWidth()[0];
        for (int i = 1; i < originalMeasurementsWidth.length; i++) {
            maxValue += originalMeasurementsWidth[i];
        }
        return maxValue;
    }

    private void recordMaxRowHeight(int i, int rowHeight) {
        int height = getRowHeight()[i];
        // Each row or column keeps the largest size seen, so one tall or wide item sizes its whole
        // row or column.
        getRowHeight()[i] = Math.max(height, rowHeight);
    }

    private void recordMaxColumnWidth(int i, int columnWidth) {
        int width = getColumnWidth()[i];
        getColumnWidth()[i] = Math.max(width, columnWidth);
    }

    final int getMeasurementIncludingMargin(View c, boolean horizontal) {
        // GONE views contribute 0, which matches the layout and measure loops that skip them.
        return c.getVisibility() == GONE ? 0 : getMeasurement(c, horizontal) + getMargin(horizontal);
    }

    private int getMeasurement(View c, boolean horizontal) {
        return horizontal ? c.getMeasuredWidth() : c.getMeasuredHeight();
    }

    private int getMargin(boolean horizontal) {
        return horizontal ? rowSpec : columnSpec;
    }

    public int[] getRowHeight() {
        if (originalMeasurementsHeight == null) {
            originalMeasurementsHeight = new int[rowCount];
        }
        return originalMeasurementsHeight;
    }

    public int[] getColumnWidth() {
        if (originalMeasurementsWidth == null) {
            originalMeasurementsWidth = new int[columnCount];
        }
        return originalMeasurementsWidth;
    }

    public int[] getCalculateColumnWidth() {
        if (calculateMeasurementsWidth == null) {
            calculateMeasurementsWidth = new int[columnCount];
        }
        return calculateMeasurementsWidth;
    }

    private void invalidateValues() {
        needScroll = false;
        originalMeasurementsHeight = null;
        originalMeasurementsWidth = null;
        calculateMeasurementsWidth = null;
        rowCount = Integer.MIN_VALUE;
    }

    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public void setHasCenter(boolean hasCenter) {
        this.hasCenter = hasCenter;
    }

    private int getMaxHeightView() {
        int height = 0;
        // Sums at most maxRowCount rows, and fewer if the grid has fewer rows.
        for (int i = 0; i < maxRowCount && i < originalMeasurementsHeight.length; i++) {
            height += originalMeasurementsHeight[i];
        }
        return height;
    }

    /**
     * Value holder for one legend entry: an ARGB colour for the swatch and the label text.
     */
    public static class LegendItem {
        private int color;
        private String lable;

        public LegendItem(int color, String lable) {
            this.color = color;
            this.lable = lable;
        }

        public int getColor() {
            return color;
        }

        public String getLable() {
            return lable;
        }
    }
}
