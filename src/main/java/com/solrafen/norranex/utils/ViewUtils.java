/*
 * Static helpers for Android views. They capture views into bitmaps or a PNG file, swap or detach
 * views within their parents, and keep parents from stealing touch gestures from inner scrollers.
 * They also pick API-level-dependent setters, blend colors, and set localized text by reflection
 * on views found by id. The class cannot be instantiated.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public final class ViewUtils {
    private static final String TAG = ViewUtils.class.getName();

    private ViewUtils() {

    }

    /**
     * Captures the view's drawing cache into a PNG at the fixed "screenshot.png" name in app
     * downloads storage. Returns null when no file could be provided. The cache is switched off
     * again in finally whether or not the write succeeds.
     */
    public static File makeScreenShot(View screenView) {
        File result;

        File screenShotFile = getScreenShotFile();

        if (screenShotFile == null) {
            Log.e(TAG, "Screen shot path is nullable");
            result = null;
        } else {

            screenView.setDrawingCacheEnabled(true);
            Bitmap bitmap = screenView.getDrawingCache();

            try {
                OutputStream fout = new FileOutputStream(screenShotFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
                fout.close();
                result = screenShotFile;
            } catch (IOException exception) {
                Log.e(TAG, "On screnshot save", exception);
                result = screenShotFile;
            } finally {
                screenView.setDrawingCacheEnabled(false);
            }
        }

        return result;
    }

    public static File getScreenShotFile() {
        return InternalStorageProvider.getInstance().getAppStorage().downloads().newFile("screenshot.png");
    }

    /**
     * Meant for an inner scrollable's touch handler. On down and move the parent is told not to
     * intercept, so the inner view keeps the gesture. Up or cancel hands control back, and other
     * actions change nothing.
     */
    public static void processInnerScroll(View v, MotionEvent event) {
        ViewParent myParent = v.getParent();
        if (myParent != null) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    myParent.requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    myParent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
    }

    /**
     * The cast assumes the parent is a ViewGroup; a detached view gives null.
     */
    public static ViewGroup getParent(View v) {
        return (ViewGroup) v.getParent();
    }

    public static void removeView(View v) {
        ViewGroup parent = getParent(v);
        if (parent != null) {
            parent.removeView(v);
        }
    }


    /**
     * Puts newView where currentView was, reusing its index and layout params. The index is read
     * before removal so the position is kept. newView is also detached from any old parent, since
     * addView rejects a child that already has one. Nothing happens if currentView has no parent.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parent = getParent(currentView);
        if (parent == null) {
            return;
        }
        final int index = parent.indexOfChild(currentView);

        final ViewGroup.LayoutParams currentLayoutParams = currentView.getLayoutParams();
        removeView(currentView);
        removeView(newView);
        parent.addView(newView, index, currentLayoutParams);
    }

    public static boolean isInUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Resource id of the theme's selectable item background; 0 if the attribute does not resolve
     * to a resource.
     */
    public static int getSelectableBackgroundResId(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // Below API 16 only the older setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Renders a view that may never have been attached. It is measured exactly to the frame size,
     * with floats truncated, laid out at the origin and drawn into an ARGB_8888 bitmap; a 200.7 x
     * 100 frame gives 200x100. requestLayout afterwards makes the next real layout pass recompute
     * it.
     */
    public static Bitmap getBitmapFromInvisibleView(View view, NorranexFrame frame) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec((int) frame.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec((int) frame.getHeight(), View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);

        Bitmap result = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        view.requestLayout();

        return result;
    }

    /**
     * Finds the child by id and calls its setText(CharSequence) by reflection, so any view with
     * that method works. Returns the child, not the view passed in. If no child has the id, the
     * resulting exception is logged and null is returned.
     */
    public static View localizeView(View view, int viewId, String localId) {
        view = view.findViewById(viewId);
        try {
            Method m = view.getClass().getMethod("setText", java.lang.CharSequence.class);
            m.invoke(view, Utils.getLocalString(localId));
        } catch (Exception ex) {
            Log.e("ERROR_LOCALIZE", ex.getMessage(), ex);
        }
        return view;
    }

    /**
     * Blends channel by channel: ratio 1 gives color1 and 0 gives color2; for example white over
     * black at 0.25 gives 63 in each channel. Clamping keeps ratios outside 0 to 1 in range, and
     * the result is always opaque.
     */
    public static int adjustAlpha(int color1, int color2, float ratio) {
        int r = (int) ((float) (Color.red(color2)) * (1.0f - ratio) + (float) (Color.red(color1)) * ratio);
        int g = (int) ((float) (Color.green(color2)) * (1.0f - ratio) + (float) (Color.green(color1)) * ratio);
        int b = (int) ((float) (Color.blue(color2)) * (1.0f - ratio) + (float) (Color.blue(color1)) * ratio);
        r = r < 0 ? 0 : r;
        g = g < 0 ? 0 : g;
        b = b < 0 ? 0 : b;
        return Color.rgb(Math.min(255, r), Math.min(255, g), Math.min(255, b));
    }

    /**
     * Hidden views use GONE, so they take no layout space.
     */
    public static void setVisible(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view){
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Removes the state list animator from the button on API 21 and above.
     *
     * @param button button to update
     */
    public static void clearStateListAnimator(Button button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setStateListAnimator(null);
        }
    }
}
