package com.solrafen.norranex.ui.view.PDFForms;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class PdfWebView extends WebView {

    public PdfWebView(Context context) {
        super(context);
    }

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PdfWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Force a call of onScrollChanged method.
     * Only below Android 4.4 (API 19)
     */
    public void fixJBWebViewVisibility() {
        if (Build.VERSION.SDK_INT < 19) {
            // Force call of onScrollChanged()
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
    }
    //This fix only has an effect below Android 4.4
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fixJBWebViewVisibility();
        }
        return super.onTouchEvent(event);
    }
}
