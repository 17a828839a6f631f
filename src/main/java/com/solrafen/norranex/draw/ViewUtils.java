/*
 * Static Android helpers that show and hide the soft keyboard, convert dp to pixels and measure a
 * Path's bounds.
 */
package com.solrafen.norranex.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Sets the window's soft input mode to always visible before the request, and that mode
        // stays on the window afterwards.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token. HIDE_NOT_ALWAYS leaves the keyboard open if it was shown
        // with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static float dpToPix(Context context, int dp) {
        // Multiplies by the display density: 10 dp at density 2.0 gives 20f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static RectF getPathRect(Path currentPath) {
        final RectF rectF = new RectF();
        // Returns a new RectF on each call, so callers may change it freely.
        currentPath.computeBounds(rectF, true);
        return rectF;
    }
}
