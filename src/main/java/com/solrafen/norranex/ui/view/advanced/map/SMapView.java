/*
 * Map view that passes every touch event reaching interception to ViewUtils.processInnerScroll
 * before MapView decides, and returns MapView's decision unchanged. The four constructors only
 * forward to MapView.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.solrafen.norranex.utils.ViewUtils;

public class SMapView extends MapView {
    public SMapView(Context context) {
        super(context);
    }

    public SMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        ViewUtils.processInnerScroll(this, event);
        return super.onInterceptTouchEvent(event);
    }
}
