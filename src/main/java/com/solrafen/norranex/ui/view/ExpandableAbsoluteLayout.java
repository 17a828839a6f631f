/*
 * Places children at pixel positions taken from each child's frame, then shifts them vertically
 * while measuring so the layout reflows when content grows, shrinks or is hidden. Children are
 * added as SView objects that must also be Views, and they are kept in a comparator-sorted list
 * that is separate from the ViewGroup's own child order. Each measure pass resets a per-view
 * vertical offset map, measures wrap-content children at their frame width, and pushes following
 * views down or up by any height change. It then rebuilds overlap and containment maps from the
 * shifted positions and pulls views up into the space left by hidden auto-move views. The final
 * tops go into each child's LayoutParams.y, which onLayout combines with padding to place the
 * child.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.comparators.NorranexViewComparatorAsc;
import com.solrafen.norranex.comparators.NorranexViewComparatorDesc;
import com.solrafen.norranex.config.controls.NorranexFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every SView handed to this layout is cast to View in many places, so an SView that is not also a
 * View fails with a ClassCastException.
 */
@SuppressWarnings("WeakerAccess")
public class ExpandableAbsoluteLayout extends ViewGroup {

	private static final String TAG = ExpandableAbsoluteLayout.class.getSimpleName();
	private static NorranexViewComparatorAsc sComparator = new NorranexViewComparatorAsc();
    private static NorranexViewComparatorDesc comparatorDesc = new NorranexViewComparatorDesc();

    /**
     * Height changes no larger than this many pixels are ignored when shifting the views that
     * follow.
     */
    private int deltaPx;
    /**
     * Extra vertical shift per view, added to its frame top; getViewTop unboxes the entry, so
     * every view in views needs an entry, which clearOffsets provides.
     */
    private HashMap<SView, Double> moveOffsets = new HashMap<>();

    /**
     * Views that may be collapsed over when GONE; as a TreeSet, an entry the comparator judges
     * equal to one already present is not added.
     */
    private Set<SView> moveControlSet = new TreeSet<>(sComparator);

    private boolean isAutoLayoutEnabled = true;
    /**
     * Sorted list that drives the cumulative shifts and the neighbour lookups; its order can
     * differ from the child index order.
     */
    private List<SView> views = new ArrayList<>();
    /**
     * For each view, the views that overlap it vertically without being contained in it or
     * containing it.
     */
    private HashMap<SView, List<SView>> intersect = new HashMap<>();
    /**
     * For each view, the views that lie fully inside it both vertically and horizontally.
     */
    private HashMap<SView, List<SView>> childViews = new HashMap<>();
    /**
     * For each view, the views that contain it, in the order of views.
     */
    private HashMap<SView, List<SView>> parentViews = new HashMap<>();


    public ExpandableAbsoluteLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts 3 dp to pixels, truncating toward zero: at density 1.5 that is 4.5, stored as
        // 4.
        deltaPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
    }

    public void finishLayout() {
        // Re-sorts after each change to the list and resets every offset to zero, so the offsets
        // of a previous pass do not leak in.
        Collections.sort(views, sComparator);
        clearOffsets();
    }

    private void clearOffsets() {
        moveOffsets.clear();
        for (SView sView : views) {
            moveOffsets.put(sView, 0d);
        }
    }

    private void buildIntersectViewsMap() {
        intersect.clear();
        for (int sView1 = 0; sView1 < views.size(); sView1++) {
            SView first = views.get(sView1);
            List<SView> intersectTop = new LinkedList<>();
            List<SView> inside = new LinkedList<>();
            List<SView> areOn = new LinkedList<>();
            for (int sView2 = 0; sView2 < views.size(); sView2++) {
                SView second = views.get(sView2);
                if (sView1 == sView2) continue;
                TypeIntersect typeIntersect = getIntersectByHeight(first, second);
                switch (typeIntersect) {
                    case FULLY:
                        if (isAreInsideByWidth(first, second)) {
                            inside.add(second);
                        } else {
                            intersectTop.add(second);
                        }
                        break;
                    case PART:
                        if (isAreInsideByWidth(second, first) && TypeIntersect.FULLY.equals(getIntersectByHeight(second, first))) {
                            areOn.add(second);
                        } else {
                            intersectTop.add(second);
                        }
                        break;
                }
            }
            intersect.put(first, intersectTop);
            childViews.put(first, inside);
            parentViews.put(first, areOn);
        }
    }

    public void addView(SView norranexView, boolean isAutoMoveIfHidden, boolean isAutoHeight) {
        // Using the current child count as the index appends the view after the existing children.
        addView(norranexView, isAutoMoveIfHidden, isAutoHeight, getChildCount());
    }

    public void addView(SView norranexView, boolean isAutoMoveIfHidden, boolean isAutoHeight, int index) {
        View view = (View) norranexView;
        // Frame values are rounded to pixels; with auto height the params get WRAP_CONTENT, so
        // their autoHeight flag becomes true.
        LayoutParams layoutParams = buildLayoutParams(norranexView.getFrame(), isAutoHeight);

        if (isAutoMoveIfHidden) {
            moveControlSet.add(norranexView);
        }
        views.add(norranexView);
        if (isAutoLayoutEnabled) {
            finishLayout();
        }

        // The child index only sets the drawing and child order; positions come from the frame and
        // the computed offsets.
        super.addView(view, index, layoutParams);

    }

    private LayoutParams buildLayoutParams(NorranexFrame frame, boolean isAutoHeight) {
        int width = (int) Math.round(frame.getWidth());
        int height;
        if (isAutoHeight) {
            height = LayoutParams.WRAP_CONTENT;
        } else {
            height = (int) Math.round(frame.getHeight());
        }
        int top = (int) Math.round(frame.getTop());
        int left = (int) Math.round(frame.getLeft());
        return new LayoutParams(width, height, left, top);
    }

    private double getViewTop(SView view) {
        double top = view.getFrame().getTop();
        // The shifted top is the frame top plus the offset accumulated in the current pass.
        return top + moveOffsets.get(view);
    }

    private double getViewLeft(SView view) {
        return view.getFrame().getLeft();
    }

    private double getViewRight(SView view) {
        return getViewLeft(view) + view.getFrame().getWidth();
    }

    private double getViewBottom(SView sView) {
        View typedView = (View) sView;
        // Reads the numeric LayoutParams height, which holds a measured value only inside
        // onMeasure; outside it an auto-height child shows WRAP_CONTENT (-2) here.
        return getViewTop(sView) + typedView.getLayoutParams().height;
    }

    private double getViewBottomFrame(SView sView) {
        // checking may be dynamic layout
        NorranexFrame frame = sView.getFrame();
        // A frame height that is zero or negative counts as zero, so such a view's bottom equals
        // its shifted top.
        double height = 0;
        if (frame.getHeight() > 0) {
            height = frame.getHeight();
        }
        return getViewTop(sView) + height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The steps run in a fixed order: offsets start at zero, wrap-content heights are
        // measured, growth is propagated, overlaps are computed from the shifted tops, hidden
        // views are collapsed, and only then are tops written to LayoutParams.
        clearOffsets();
        // Must run before adjustForExpanded, which compares these measured heights with the frame
        // heights.
        adjustForInternalContent();
        adjustForExpanded();
        // Built after the growth shift so that overlap is judged on the shifted tops.
        buildIntersectViewsMap();
        adjustForHidden();
        setLayoutParams();
        // At this point auto-height children carry numeric heights, so each is measured at the
        // height found earlier.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // an auto-height child is wrap-content again, so that a change of its content lays it out anew
        for (SView sView : views) {
            LayoutParams lp = (LayoutParams) ((View) sView).getLayoutParams();
            if (lp.autoHeight) {
                lp.height = LayoutParams.WRAP_CONTENT;
            }
        }

        int count = getChildCount();

        int maxHeight = 0;
        int maxWidth = 0;

        // Only children that are not GONE count toward the content size; each child's extent is
        // its LayoutParams position plus its measured size.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childRight = lp.x + child.getMeasuredWidth();
                int childBottom = lp.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Positions are relative to the padded area, so padding on both sides is added to the
        // extent.
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        // Uses a child state of 0, so no too-small flag is reported; this is protected so that a
        // subclass can change how the final size is resolved.
        setMeasuredDimensionRaw(maxWidth, widthMeasureSpec, maxHeight, heightMeasureSpec);
    }

    protected void setMeasuredDimensionRaw(int maxWidth, int widthMeasureSpec, int maxHeight, int heightMeasureSpec) {
        // resolveSizeAndState keeps the content size under UNSPECIFIED, caps it at the spec size
        // under AT_MOST, and uses the spec size under EXACTLY.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0), resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    private void setLayoutParams() {
        for (int i = 0; i < views.size(); i++) {
            SView sView = views.get(i);
            View typedView = (View) sView;
            LayoutParams lp = (LayoutParams) typedView.getLayoutParams();
            // A pinned child keeps its current y and ignores all computed offsets.
            if (!lp.pinned) {
                // The cast truncates: a top of 120.7 becomes y = 120.
                lp.y = (int) getViewTop(sView);
            }
            typedView.setLayoutParams(lp);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected void onLayout(boolean changed,
                            int l, int t,
                            int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childLeft = getPaddingLeft() + lp.x;
                // Children are placed inside the padding at their computed x and y with their
                // measured size.
                int childTop = getPaddingTop() + lp.y;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            } else {
                // GONE children get an empty rectangle at the origin.
                child.layout(0, 0, 0, 0);
            }
        }
    }

    private void adjustForInternalContent() {
        for (SView sView : views) {
            if (needMeasureHeight(sView)) measureHeight(sView);
        }
    }

    private void measureHeight(SView sView) {
        View view = (View) sView;
        // The width is fixed exactly to the rounded frame width, e.g. 200.4 becomes 200 EXACTLY; a
        // height spec of 0 equals UNSPECIFIED, so the child picks its own height.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.round(sView.getFrame().getWidth()), MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, 0);
        // The measured height replaces WRAP_CONTENT in the params until onMeasure restores it for
        // auto-height children.
        view.getLayoutParams().height = view.getMeasuredHeight();
    }

    private boolean needMeasureHeight(SView sView) {
        // Because onMeasure restores WRAP_CONTENT afterwards, auto-height children are measured
        // again on every pass.
        return ((View) sView).getLayoutParams().height == LayoutParams.WRAP_CONTENT;
    }

    /**
     * Does nothing while auto layout is off, so height changes then move no other view.
     */
    private void adjustForExpanded() {
        if (isAutoLayoutEnabled) {
            double offset = 0;
            for (int i = 0; i < views.size(); i++) {
                SView sView = views.get(i);
                View typedView = (View) sView;
                NorranexFrame frame = sView.getFrame();
                double oldOffset = moveOffsets.get(sView);
                // A view receives the sum of the growth of the views before it, not its own. For
                // example, if A grows from 100 to 140 and the density gives a deltaPx of 3, B and
                // every later view shift down by 40, while B's own change of 2 px is ignored.
                oldOffset += offset;
                moveOffsets.put(sView, oldOffset);
                // A GONE view is still shifted, but its height change is never passed on.
                if (typedView.getVisibility() != GONE) {
                    // The difference can be negative, so a view that shrank pulls the later views
                    // up.
                    double diff = typedView.getLayoutParams().height - frame.getHeight();
                    if (Math.abs(diff) > deltaPx) {
                        offset += diff;
                    }
                }
            }
        }
    }

    private void adjustForHidden() {
        // Runs in comparator order; each collapse reads the offsets already changed by earlier
        // collapses, so the shifts add up.
        for (SView sView : moveControlSet) {
            View typedView = (View) sView;
            if (typedView.getVisibility() == GONE) {
                adjustRelatedFor(sView);
            }
        }
    }

    private void adjustRelatedFor(SView sView) {
        // Only views that lie among the hidden view's siblings are shifted: the children of its
        // innermost visible container, or every view if it has none.
        SView parent = getParentView(sView);
        List<SView> childViews = getChildViewsCommonParent(parent);
        List<SView> topIntersect = intersect.get(sView);
        // A hidden view with no side overlaps simply lets the next sibling take its place;
        // otherwise the overlapping views decide how far to move.
        if (!topIntersect.isEmpty()) {
            adjustForIntersecting(childViews, sView, topIntersect);
        } else {
            moveUpNext(childViews, sView);
        }
    }

    private void adjustForIntersecting(List<SView> childViews, SView invisibleView, List<SView> intersectViews) {
        //get view with visibility not GONE or intersect top and GONE below
        int indexInvisibleView = childViews.indexOf(invisibleView);
        List<SView> filterIntersect = new LinkedList<>();
        for (SView sView : intersectViews) {
            // Keeps an overlapping sibling if it is not GONE, or if it is GONE but comes at or
            // after the hidden view in sibling order.
            if (childViews.contains(sView)
                    && (((View) sView).getVisibility() != GONE || indexInvisibleView <= childViews.indexOf(sView))) {
                filterIntersect.add(sView);
            }
        }
        if (filterIntersect.isEmpty()) {
            moveUpNext(childViews, invisibleView);
        } else {
            // Offsets are re-keyed by control id for the descending comparator; views that share
            // an id keep only the offset seen last.
            HashMap<String, Double> moveOffsetsId = new HashMap<>();
            for (SView sView : moveOffsets.keySet()) {
                String controlId = sView.getControlId();
                Double offset = moveOffsets.get(sView);
                moveOffsetsId.put(controlId, offset);
            }
            // The comparator is static and shared by all instances, so its offsets are set right
            // before each sort that uses it.
            comparatorDesc.setMoveOffsets(moveOffsetsId);
            List<SView> filterIntersectBottom;
            if (filterIntersect.size() == 1) {
                filterIntersectBottom = filterIntersect;
            } else {
                filterIntersectBottom = new LinkedList<>(filterIntersect);
                Collections.sort(filterIntersectBottom, comparatorDesc);
            }
            // before is the first kept view whose top falls within the hidden view's vertical
            // span; after is the first, in descending order, whose bottom falls within that span.
            SView before = getFirstViewNotIntersectTop(filterIntersect, invisibleView);
            SView after = getFirstViewNotIntersectBottom(filterIntersectBottom, invisibleView);
            if (before == null && after == null) return;
            double beforeOffset = getOffsetForTopView(invisibleView, before);
            double afterOffset = getOffsetForBottomView(invisibleView, after);
            // Both offsets are zero or negative, so if neither is negative nothing moves.
            if (beforeOffset == 0 && afterOffset == 0) return;
            int startIndex;
            if (before != null) {
                startIndex = childViews.indexOf(before);
            } else {
                startIndex = childViews.indexOf(invisibleView) + 1;
            }
            // Views from startIndex onward move by beforeOffset, and views past after also move by
            // afterOffset. If the hidden view spans 100 to 180, before's top is 130 and after's
            // bottom is 170, then before and the views after it rise 30 and the views beyond after
            // rise 40. A null after has index -1, which sets the flag at once, but its offset is
            // zero.
            boolean fromAfterToEnd = childViews.indexOf(after) < startIndex;
            for (int i = startIndex; i < childViews.size(); i++) {
                SView processingView = childViews.get(i);
                double finalOffset = beforeOffset;
                if (fromAfterToEnd) {
                    finalOffset += afterOffset;
                }
                if (processingView.equals(after)) {
                    // The flag flips only after after's own offset is set, so after itself moves
                    // by beforeOffset alone.
                    fromAfterToEnd = true;
                }
                finalOffset += moveOffsets.get(processingView);
                moveOffsets.put(processingView, finalOffset);
            }
        }
    }

    private void moveUpNext(List<SView> childViews, SView invisibleView) {
        SView next = getNextView(childViews, invisibleView);
        // For example, a hidden view at top 100 with the next sibling at 160 gives -60, so every
        // later sibling rises by 60; a last sibling, or a next one that starts no lower, gives 0
        // and nothing moves.
        double beforeOffset = getOffsetForTopView(invisibleView, next);
        if (beforeOffset == 0) return;
        int startIndex = childViews.indexOf(invisibleView) + 1;
        for (int i = startIndex; i < childViews.size(); i++) {
            SView processingView = childViews.get(i);
            double finalOffset = beforeOffset;
            finalOffset += moveOffsets.get(processingView);
            moveOffsets.put(processingView, finalOffset);
        }
    }

    private SView getParentView(SView sView) {
        List<SView> parents = parentViews.get(sView);
        if (!parents.isEmpty()) {
            // Walks backward, so the container latest in the sorted order that is VISIBLE wins;
            // INVISIBLE and GONE containers are skipped.
            ListIterator<SView> li = parents.listIterator(parents.size());
            while (li.hasPrevious()) {
                SView view = li.previous();
                if (((View) view).getVisibility() == VISIBLE) {
                    return view;
                }
            }
        }
        return null;
    }

    private List<SView> getChildViewsCommonParent(SView parentView) {
        // Returns a fresh copy, so the index lookups work on a snapshot while the offsets change
        // only in the map.
        List<SView> viewsList = new ArrayList<>();
        if (parentView != null) {
            viewsList.addAll(childViews.get(parentView));
        } else {
            viewsList.addAll(views);
        }
        return viewsList;
    }

    private SView getFirstViewNotIntersectTop(List<SView> intersectList, SView invisibleView) {
        SView result = null;
        for (SView view : intersectList) {
            if (isIntersectByTop(invisibleView, view)) {
                result = view;
                break;
            }
        }
        return result;
    }

    private SView getFirstViewNotIntersectBottom(List<SView> intersectList, SView invisibleView) {
        SView result = null;
        for (SView view : intersectList) {
            if (isIntersectByBottom(invisibleView, view)) {
                result = view;
                break;
            }
        }
        return result;
    }

    private SView getNextView(List<SView> sViewList, SView sView) {
        int index = sViewList.indexOf(sView);
        // Returns null when the view is absent or is the last in the list.
        return index != -1 && index + 1 < sViewList.size() ? sViewList.get(index + 1) : null;
    }

    private double getOffsetForTopView(SView invisibleView, SView topView) {
        double offset = 0;
        if (topView != null) {
            offset = (getViewTop(invisibleView) - getViewTop(topView));
            // Only a negative result, where the other view starts below the hidden one, is kept;
            // 100 - 130 gives -30, while 100 - 90 gives 0.
            if (!(offset < 0)) offset = 0;
        }
        return offset;
    }

    private double getOffsetForBottomView(SView invisibleView, SView bottomView) {
        double offset = 0;
        if (bottomView != null) {
            // Compares bottoms from the measured LayoutParams heights, so it relies on running
            // inside onMeasure; only a negative result, where the other view ends above the hidden
            // one, is kept.
            offset = getViewBottom(bottomView) - getViewBottom(invisibleView);
            if (!(offset < 0)) offset = 0;
        }
        return offset;
    }

    /**
     * Vertical relation of a second view to a first: FULLY inside it, PART overlapping, or NOT
     * touching.
     */
    private enum TypeIntersect {FULLY, PART, NOT}

    /**
     * With first spanning 0 to 100, a second view at 20 to 80 gives FULLY, 50 to 150 gives PART,
     * and 120 to 150 gives NOT. When the tops are equal, or first starts lower but within second,
     * the result is PART, so FULLY needs first to start strictly higher.
     */
    private TypeIntersect getIntersectByHeight(SView first, SView second) {
        if (first == null || second == null) return TypeIntersect.NOT;
        // checking may be dynamic layout
        if (first.getFrame() == null || second.getFrame() == null) return TypeIntersect.NOT;
        double firstTop = getViewTop(first);
        double firstBottom = getViewBottomFrame(first);
        double secondTop = getViewTop(second);
        double secondBottom = getViewBottomFrame(second);
        TypeIntersect result;
        if (firstTop < secondTop) {
            if (secondBottom <= firstBottom) { //second lies fully within first by height
                result = TypeIntersect.FULLY;
            } else if (secondTop <= firstBottom) { //second starts inside first and ends below it
                result = TypeIntersect.PART;
            } else { //second starts below first
                result = TypeIntersect.NOT;
            }
        } else {//firstTop >= secondTop
            if (firstTop <= secondBottom) {//first starts inside second
                result = TypeIntersect.PART;
            } else {//first starts below second
                result = TypeIntersect.NOT;
            }
        }
        return result;
    }

    /**
     * True when second's horizontal span lies within first's, edges included; horizontal checks
     * use frame values only, since offsets are vertical.
     */
    private boolean isAreInsideByWidth(SView first, SView second) {
        if (first == null || second == null) return false;
        // checking may be dynamic layout
        boolean result = false;
        if (first.getFrame() != null && second.getFrame() != null) {
            double firstLeft = getViewLeft(first);
            double firstRight = getViewRight(first);
            double secondLeft = getViewLeft(second);
            double secondRight = getViewRight(second);
            if (firstLeft <= secondLeft && secondRight <= firstRight) { //used getFrame().getWidth()
                result = true;
            }
        }
        return result;
    }

    private boolean isIntersectByTop(SView first, SView second) {
        if (first == null || second == null) return false;
        NorranexFrame firstFrame = first.getFrame();
        NorranexFrame secondFrame = second.getFrame();
        // checking may be dynamic layout
        if (firstFrame == null || secondFrame == null) return false;
        double firstHeight = 0;
        if (firstFrame.getHeight() > 0) {
            firstHeight = firstFrame.getHeight();
        }

        double firstTop = getViewTop(first);
        double secondTop = getViewTop(second);
        double firstBottom = firstTop + firstHeight;
        // True when second's shifted top lies within first's span, edges included, e.g. first 100
        // to 180 and second's top 180 gives true.
        return firstTop <= secondTop && firstBottom >= secondTop;
    }

    private boolean isIntersectByBottom(SView first, SView second) {
        if (first == null || second == null) return false;
        NorranexFrame firstFrame = first.getFrame();
        NorranexFrame secondFrame = second.getFrame();
        // checking may be dynamic layout
        if (firstFrame == null || secondFrame == null) return false;
        double secondHeight = 0;
        if (secondFrame.getHeight() > 0) {
            secondHeight = secondFrame.getHeight();
        }
        double firstHeight = 0;
        if (firstFrame.getHeight() > 0) {
            firstHeight = firstFrame.getHeight();
        }

        double firstTop = getViewTop(first);
        double secondTop = getViewTop(second);
        double firstBottom = firstTop + firstHeight;
        double secondBottom = secondTop + secondHeight;
        // True when second's bottom lies within first's span, edges included; both heights come
        // from the frame, with negative heights counted as zero.
        return firstBottom >= secondBottom && firstTop <= secondBottom;
    }


    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are converted by generateLayoutParams when a child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // A converted copy keeps the width and height, with x and y at 0 and pinned false;
        // autoHeight follows the copied height.
        return new LayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // This layout does not scroll, so pressed state can show on children without delay.
        return false;
    }


    /**
     * Field initialisers run after the superclass constructor, so autoHeight sees the height that
     * was already set.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * The absolute left position of the child in pixels.
         */
        public int x;

        /**
         * The absolute top position of the child in pixels.
         */
        public int y;

        /**
         * Simple variable for configuring that element must not get up if there is space above or lower it if there is space below
         */
        public boolean pinned = false;

        /**
         * Whether the child was given a wrap-content height: a layout keeps its measured height in {@link #height}
         * while it measures, and gives it back wrap-content after
         */
        public boolean autoHeight = height == WRAP_CONTENT;

        public LayoutParams(int width, int height, int x, int y) {
            // Params built this way are never pinned.
            this(width, height, x, y, false);
        }

        public LayoutParams(int width, int height, int x, int y, boolean pinned) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.pinned = pinned;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public void enableAutoLayout() {
        isAutoLayoutEnabled = true;
        // Sorts the views, clears the offsets and requests a fresh measure and layout so the
        // shifts are applied again.
        if (isAutoLayoutEnabled) {
            finishLayout();
            requestLayout();
        }
    }

    public void disableAutoLayout() {
        // While disabled, adding a view no longer re-sorts the list, and measuring skips the
        // growth shift; hidden-view collapse still runs.
        isAutoLayoutEnabled = false;
    }

    public List<SView> getSViews() {
        // Returns the live list itself, so changes to it alter what the next measure pass lays
        // out.
        return views;
    }

}
