/*
 * Lets a row be moved by a long press and a drag. watchLongPress posts startDragRunnable on a down
 * over a row and withdraws it on a move past the touch slop, an up, a cancel or a detach; when it
 * runs, startDrag ends the list's own touch handling, takes a bitmap of the row and sets dragMode.
 * From then on both onInterceptTouchEvent and onTouchEvent send the events to onDragEvent, and
 * dispatchDraw paints the bitmap under the finger. The up or cancel ends in stopDrag, which tells
 * the listeners, frees the bitmap and clears the start position.
 */
package com.solrafen.norranex.ui.view.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be moved by dragging: a long press on a row picks it up, a picture of the row
 * follows the finger and lifting the finger drops it where it is.
 * <p>
 * The {@link DragListener} is told when the drag starts and stops (with the row's view) and as it moves;
 * the {@link DropListener} gets the position the row was taken from and the one it was dropped on.
 */
public class DragNDropListView extends ListView {
    /**
     * The fraction of the height, at both the top and the bottom, where a drag scrolls the list;
     * see scrollNearEdges.
     */
    private static final float SCROLL_AREA = 0.15f;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private final int touchSlop;
    private final int longPressTimeout;
    /**
     * Bound to the main looper, so startDrag runs on the thread that may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean dragMode;
    /**
     * The adapter position under the down, or INVALID_POSITION when there is none; it is reset
     * after every drag.
     */
    private int startPosition = INVALID_POSITION;
    private int downX;
    private int downY;
    private int dragY;
    /**
     * The distance from the row's top to the press, so the picture keeps the same spot under the
     * finger.
     */
    private int dragPointOffset;
    private Bitmap dragBitmap;
    private View dragView;

    private final Runnable startDragRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragNDropListView(Context context) {
        this(context, null);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragMode) {
            // the row under the finger loses the touch, the list takes it
            onDragEvent(ev);
            // Returning true also sends the following events to onTouchEvent, which routes them
            // the same way.
            return true;
        }
        // watchLongPress runs in both handlers because a down reaches only the intercept when a
        // row takes it, and reaches both when no row does.
        watchLongPress(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragMode) {
            onDragEvent(ev);
            return true;
        }
        watchLongPress(ev);
        return super.onTouchEvent(ev);
    }

    private void watchLongPress(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down can be seen twice, by the intercept and then by onTouchEvent, so any
                // pending start is removed before posting; at most one start is ever pending.
                handler.removeCallbacks(startDragRunnable);
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                startPosition = pointToPosition(downX, downY);
                if (startPosition != INVALID_POSITION) {
                    // The start fires after the system long-press timeout unless a move, up,
                    // cancel or detach removes it first.
                    handler.postDelayed(startDragRunnable, longPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move of more than the slop on either axis, such as 20 pixels with a slop of
                // 16, counts as a scroll and not a long press.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    handler.removeCallbacks(startDragRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(startDragRunnable);
                break;
            default:
                break;
        }
    }

    private void startDrag() {
        // The position minus the first visible position gives the child index; if the row has left
        // the screen since the press, there is no child and no drag starts.
        View itemView = getChildAt(startPosition - getFirstVisiblePosition());
        if (itemView == null) {
            return;
        }
        // the list stops its own handling of the touch (press, scroll)
        long now = SystemClock.uptimeMillis();
        // The cancel, made at the press point, goes to ListView's own handler through super,
        // skipping watchLongPress, and ends the press and scroll handling.
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();

        dragMode = true;
        dragView = itemView;
        // Example: with the row's top at 300 and the press at 340, the offset is 40, so with the
        // finger at 500 the picture is drawn from 460.
        dragPointOffset = downY - itemView.getTop();
        dragY = downY;

        // a picture of the row follows the finger
        dragBitmap = Bitmap.createBitmap(itemView.getWidth(), itemView.getHeight(), Bitmap.Config.ARGB_8888);
        // The row draws itself into a bitmap of its own size.
        itemView.draw(new Canvas(dragBitmap));

        if (dragListener != null) {
            dragListener.onStartDrag(itemView);
        }
        // The invalidate lets dispatchDraw paint the picture at once.
        invalidate();
    }

    private void onDragEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // dragY sets where dispatchDraw places the picture.
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag(x, y, this);
                }
                scrollNearEdges(y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // An up drops on the row under the finger; a cancel drops nowhere, so onDrop is
                // not called.
                stopDrag(getDropPosition(x, y));
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(INVALID_POSITION);
                break;
            default:
                break;
        }
    }

    private void scrollNearEdges(int y) {
        int height = getHeight();
        // Example with a height of 1000: the step is 100, so y below 150 scrolls up by 100, y
        // above 850 scrolls down by 100, and anything between scrolls nothing. Each move inside a
        // zone scrolls again.
        int step = height / 10;
        if (y < height * SCROLL_AREA) {
            smoothScrollBy(-step, 0);
        } else if (y > height * (1 - SCROLL_AREA)) {
            smoothScrollBy(step, 0);
        }
    }

    private int getDropPosition(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            // above the first row or below the last one
            position = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        // With no rows visible the point stays INVALID_POSITION, and stopDrag then skips onDrop.
        return position;
    }

    private void stopDrag(int endPosition) {
        // dragMode is cleared first, so later events go back to the normal list handling.
        dragMode = false;
        if (dragListener != null) {
            if (dragView != null) {
                dragListener.onStopDrag(dragView);
            }
        }
        dragView = null;
        if (dragBitmap != null) {
            // The bitmap is recycled to give back its pixel memory at once.
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();

        // onDrop fires only when both positions are valid; a drop on the starting row still calls
        // it with equal positions.
        if (dropListener != null && startPosition != INVALID_POSITION && endPosition != INVALID_POSITION) {
            dropListener.onDrop(startPosition, endPosition);
        }
        startPosition = INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragMode && dragBitmap != null) {
            // The picture is drawn after the children, so it lies on top; x is the left padding
            // and y keeps the grab offset.
            canvas.drawBitmap(dragBitmap, getPaddingLeft(), dragY - dragPointOffset, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, a pending start could run after the list is detached.
        handler.removeCallbacks(startDragRunnable);
        super.onDetachedFromWindow();
    }
}
