/*
 * Provides the helpers that DrawView tests share: building a view in an activity, picking a tool
 * by its position in the tool bar, sending a touch stroke, clicking a button by id, finding the
 * delete button and checking pixels for ink. Each action ends with settle, which runs one second
 * of posted main-looper work, so the bitmap read next shows the result.
 */
package com.solrafen.norranex.draw.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.draw.R;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives a DrawView as a finger and the tool bar would, and reads its picture.
 */
class DrawViewTestSupport {
    // positions in the tool bar (DrawView.initTools)
    static final int SELECT = 0;
    static final int PENCIL = 1;
    static final int LINE = 2;
    static final int ARROW = 3;
    static final int DOUBLE_ARROW = 4;
    static final int ELLIPSE = 5;
    static final int RECTANGLE = 6;
    static final int TEXT = 7;

    /**
     * Foreground, background and page colours are all light enough that inked never reports them.
     */
    static DrawView newDrawView(Activity activity) {
        DrawView.Options options = new DrawView.Options();
        options.width = -1;
        options.height = -1;
        options.foregroundColor = Color.GRAY;
        options.backgroundColor = Color.LTGRAY;
        options.pageColor = Color.WHITE;
        // The view is set as the activity's content so it is laid out; settle then runs that
        // layout.
        DrawView drawView = new DrawView(activity, options);
        activity.setContentView(drawView);
        settle();
        return drawView;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void chooseTool(DrawView drawView, int position) {
        // Tools are picked by child index in the tool container, so the constants above must
        // follow that order.
        ViewGroup tools = (ViewGroup) drawView.findViewById(R.id.draw_tools_container);
        tools.getChildAt(position).performClick();
        settle();
    }

    /** Touches down at the first point, moves through the others and lifts at the last one. */
    static void stroke(DrawView drawView, int... xy) {
        // Coordinates come as x, y pairs, at least one pair and always an even count; a single
        // pair gives a down and up at one point, which is a tap.
        long time = SystemClock.uptimeMillis();
        drawView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            // Event times grow with the index, and the up event's time of xy.length stays above
            // every move.
            drawView.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        drawView.dispatchTouchEvent(MotionEvent.obtain(time, time + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        settle();
    }

    static void click(DrawView drawView, int id) {
        drawView.findViewById(id).performClick();
        settle();
    }

    /** The delete button that DrawView shows at the selected element. */
    static View deleteButton(DrawView drawView) {
        // Returns the first child with no id that has a click listener; the tests take that child
        // to be the delete button.
        for (int i = 0; i < drawView.getChildCount(); i++) {
            View child = drawView.getChildAt(i);
            if (child.getId() == View.NO_ID && child.hasOnClickListeners()) {
                return child;
            }
        }
        // Failing here ends a test whose selection showed no such button.
        throw new AssertionError("no delete button");
    }

    static boolean inked(Bitmap bitmap, int x, int y) {
        int color = bitmap.getPixel(x, y);
        // Counts a pixel as ink when it is mostly opaque and darker than mid grey: Color.GRAY has
        // 136 per channel, a sum of 408 against the limit of 384, so it does not count, while pure
        // red at 255 does.
        return Color.alpha(color) > 128 && Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 128;
    }

    /**
     * Counts inked pixels in the half-open box, where left and top are included and right and
     * bottom are not.
     */
    static int inkedPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (inked(bitmap, x, y)) {
                    count++;
                }
            }
        }
        return count;
    }
}
