// Stand-in for Google Play services Maps' MapView (com.google.android.gms.maps, not able to run here): a plain FrameLayout holding an in-memory GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds a GoogleMap. Taps and long presses on it go to the map's listeners.
 * getMapAsync hands the map over on the main thread once onCreate has been called.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private boolean created;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(e.getX(), e.getY());
            }
        });
    }

    public MapView(Context context, GoogleMapOptions options) {
        // The options are ignored here, unlike Play services, which applies them to the map.
        this(context, (AttributeSet) null);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /**
     * Empty here, and so is onPause; Play services' MapView needs these lifecycle calls forwarded
     * to run its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        created = false;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
