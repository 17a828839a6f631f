/*
 * Lets the top child be pulled down over the bottom child with a ViewDragHelper and reports the
 * movement to listeners. dispatchTouchEvent picks the gesture that starts a drag. startDrag takes
 * that gesture from the children and captures the surface, and the drag callback keeps the surface
 * between the top padding and dragDistance below it. Every move goes through onSurfaceMoved, which
 * updates surfaceOffset and status and calls the listeners. On release the surface settles open or
 * closed, driven frame by frame from computeScroll, and onLayout recomputes dragDistance and puts
 * the surface back at its offset.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A pull-down container: the last child (the surface) can be dragged down to show the first child
 * (the bottom view, e.g. a progress indicator) lying under it. Released far enough, the surface stays
 * open at the height of the bottom view until {@link #close()} is called.
 * <p>
 * A drag starts on a downward move when the surface cannot scroll up any more and no
 * {@link SwipeDenier} refuses it. The touches are watched in {@link #dispatchTouchEvent(MotionEvent)},
 * so children that keep their parents from intercepting do not stop the swipe.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * The callbacks come from onSurfaceMoved and from the release; see onSurfaceMoved for the
     * order in which they arrive.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout swipeLayout);

        void onOpen(SwipeLayout swipeLayout);

        void onStartClose(SwipeLayout swipeLayout);

        void onClose(SwipeLayout swipeLayout);

        void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel);
    }

    public interface SwipeDenier {
        /**
         * @return true to refuse a swipe starting with this touch event
         */
        boolean shouldDenySwipe(MotionEvent ev);
    }

    /**
     * CLOSE means an offset of 0 or less, OPEN means dragDistance or more, and MIDDLE is anything
     * between; a change between them decides which listener callbacks fire.
     */
    private enum Status {
        CLOSE, MIDDLE, OPEN
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final List<SwipeDenier> swipeDeniers = new ArrayList<>();

    private ViewDragHelper dragHelper;
    /**
     * The distance, in pixels, that a downward move must exceed before a drag can start.
     */
    private int touchSlop;

    private boolean swipeEnabled = true;
    /**
     * True from startDrag until the gesture's up or cancel; while it holds, every event goes to
     * the drag helper and none goes to the children.
     */
    private boolean dragging;
    private float downX;
    private float downY;

    /**
     * The bottom view's measured height at the last layout, or 0 without a bottom view; it is both
     * the open offset and the drag limit, and 0 blocks every swipe.
     */
    private int dragDistance;
    /**
     * How far the surface sits below the top padding, in pixels; onLayout uses it to put the
     * surface back after the frame layout moves it to the top.
     */
    private int surfaceOffset;
    private Status status = Status.CLOSE;

    public SwipeLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // dragCallback is declared at the end of the class, but its initializer runs before any
        // constructor body, so the helper gets a non-null callback here.
        dragHelper = ViewDragHelper.create(this, dragCallback);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addSwipeDenier(SwipeDenier denier) {
        swipeDeniers.add(denier);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Slides the surface down until the bottom view is shown whole.
     */
    public void open() {
        slideSurfaceTo(dragDistance);
    }

    /**
     * Slides the surface back over the bottom view.
     */
    public void close() {
        slideSurfaceTo(0);
    }

    private void slideSurfaceTo(int offset) {
        View surface = getSurfaceView();
        // smoothSlideViewTo only starts the animation and returns false when the surface is
        // already at the target; the invalidation makes computeScroll run, which carries the
        // animation on. With no children, nothing happens.
        if (surface != null && dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), getPaddingTop() + offset)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected View getSurfaceView() {
        int count = getChildCount();
        // The surface is the last child, so with a single child that child is the surface and
        // getBottomView returns null.
        return count > 0 ? getChildAt(count - 1) : null;
    }

    protected View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private boolean isSwipeAllowed(MotionEvent ev) {
        // A layout with fewer than two children has dragDistance 0, so it never swipes.
        if (!swipeEnabled || getSurfaceView() == null || dragDistance <= 0) {
            return false;
        }
        for (SwipeDenier denier : swipeDeniers) {
            // Any one denier returning true blocks the swipe; null entries are skipped.
            if (denier != null && denier.shouldDenySwipe(ev)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Once dragging, the children get nothing more of this gesture; an up or cancel ends the
        // drag, and the release callback then settles the surface.
        if (dragging) {
            dragHelper.processTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // the helper learns where the gesture starts; it captures nothing by itself
                dragHelper.processTouchEvent(ev);
                // Only an offset strictly between 0 and dragDistance is grabbed on the down; for
                // example, with dragDistance 120, a surface still settling at 60 is taken at once,
                // while a fully open or closed surface needs a downward move first.
                if (surfaceOffset > 0 && surfaceOffset < dragDistance && isSwipeAllowed(ev)) {
                    // the surface is on its way: take it where it is
                    startDrag(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Example with touchSlop 16 and a down at y 100: a move to y 130 with dx 10 gives
                // dy 30, which beats both 16 and 10, so the drag starts if the surface cannot
                // scroll up; the same dy with dx 40 stays with the children. isSwipeAllowed runs
                // before canScrollVertically, so the surface is known to exist when it is called.
                if (dy > touchSlop && dy > Math.abs(dx) && isSwipeAllowed(ev)
                        && !getSurfaceView().canScrollVertically(-1)) {
                    startDrag(ev);
                    // The move is fed to the helper after the capture, so the surface follows the
                    // finger from this event on.
                    dragHelper.processTouchEvent(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startDrag(MotionEvent ev) {
        // dragging is set first, so tryCaptureView accepts the surface and later events bypass the
        // children.
        dragging = true;
        // the children lose this gesture
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // super.dispatchTouchEvent sends the cancel through the frame layout's normal dispatch,
        // skipping this class's checks; the copy from obtain is then recycled.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        ViewParent parent = getParent();
        if (parent != null) {
            // This keeps scrolling parents from taking the gesture away in the middle of the drag.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // The capture uses the id of the event's first pointer.
        dragHelper.captureChildView(getSurfaceView(), ev.getPointerId(0));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        // For example, a bottom view 120 pixels high gives an open offset of 120.
        dragDistance = bottomView != null ? bottomView.getMeasuredHeight() : 0;
        // If the bottom view has shrunk, say from 200 to 120 pixels while open, the offset is cut
        // to 120 so the surface never sits past the new limit.
        if (surfaceOffset > dragDistance) {
            surfaceOffset = dragDistance;
        }
        View surface = getSurfaceView();
        // FrameLayout's layout has just put the surface back at the top padding, so a nonzero
        // offset has to be applied again.
        if (surface != null && surfaceOffset != 0) {
            // keep the surface where it was dragged to
            surface.offsetTopAndBottom(surfaceOffset);
        }
        updateBottomViewVisibility();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances one animation step; true means the surface has not arrived
        // yet, so another frame is requested.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void updateBottomViewVisibility() {
        View bottomView = getBottomView();
        if (bottomView != null) {
            // INVISIBLE rather than GONE keeps the bottom view measured, so dragDistance still
            // holds its height while the surface is closed.
            bottomView.setVisibility(surfaceOffset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    private void onSurfaceMoved(int leftOffset, int topOffset) {
        // The offset is relative to the top padding, as computed in onViewPositionChanged.
        surfaceOffset = topOffset;
        updateBottomViewVisibility();

        // Example with dragDistance 120: an offset of 0 gives CLOSE, 60 gives MIDDLE and 120 gives
        // OPEN.
        Status newStatus = topOffset <= 0 ? Status.CLOSE : topOffset >= dragDistance ? Status.OPEN : Status.MIDDLE;
        Status oldStatus = status;
        status = newStatus;

        // Each listener gets onStartOpen or onStartClose when the status leaves CLOSE or OPEN,
        // then onUpdate, then onOpen or onClose when the status reaches one of them. A jump from
        // CLOSE to OPEN gives onStartOpen, onUpdate and onOpen, while a move inside MIDDLE gives
        // only onUpdate. The loop walks a copy, so a listener may add listeners during a callback.
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (oldStatus == Status.CLOSE && newStatus != Status.CLOSE) {
                listener.onStartOpen(this);
            } else if (oldStatus == Status.OPEN && newStatus != Status.OPEN) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, leftOffset, topOffset);
            if (newStatus != oldStatus) {
                if (newStatus == Status.OPEN) {
                    listener.onOpen(this);
                } else if (newStatus == Status.CLOSE) {
                    listener.onClose(this);
                }
            }
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // only a drag started by dispatchTouchEvent moves the surface
            return dragging && child == getSurfaceView();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Example with top padding 8 and dragDistance 120: a requested top of 200 becomes 128,
            // and a requested top of 0 becomes 8.
            int minTop = getPaddingTop();
            return Math.max(minTop, Math.min(top, minTop + dragDistance));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The surface never moves sideways.
            return getPaddingLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragDistance;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The helper reports absolute positions; subtracting the padding gives offsets from 0
            // to dragDistance.
            onSurfaceMoved(left - getPaddingLeft(), top - getPaddingTop());
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // The listeners hear of the release before the surface starts to settle.
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            float minVelocity = dragHelper.getMinVelocity();
            int offset = releasedChild.getTop() - getPaddingTop();
            // Example with dragDistance 120, so half is 60: a slow release at 70 opens and one at
            // 50 closes. A downward fling above the minimum velocity opens from any offset, and an
            // upward fling faster than it closes even at 110.
            boolean open = yvel > minVelocity || (yvel > -minVelocity && offset > dragDistance / 2);
            if (open) {
                open();
            } else {
                close();
            }
        }
    };
}
