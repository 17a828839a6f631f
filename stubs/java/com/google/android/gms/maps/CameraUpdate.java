// Stand-in for Google Play services Maps' CameraUpdate (com.google.android.gms.maps, not able to run here): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move; GoogleMap applies it to its current camera and view size. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;
    private final CameraPosition position;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding,
                 CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.position = position;
    }

    /**
     * The camera after this move, from the camera before it and the map view's size in pixels.
     */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            int w = width > 0 ? width : viewWidth;
            int h = height > 0 ? height : viewHeight;
            return new CameraPosition(bounds.getCenter(), zoomToFit(current.zoom, w - 2 * padding, h - 2 * padding, density),
                    current.tilt, current.bearing);
        }
        return new CameraPosition(target, zoom != null ? clamp(zoom) : current.zoom, current.tilt, current.bearing);
    }

    /** The greatest zoom at which the bounds fit into width x height pixels. */
    private float zoomToFit(float currentZoom, int width, int height, float density) {
        if (width <= 0 || height <= 0) {
            return currentZoom;
        }
        double worldAtZoom0 = Projection.worldSize(0, density);
        double lngFraction = bounds.getLongitudeSpan() / 360.0;
        double latFraction = (Projection.worldY(bounds.southwest.latitude, 1.0)
                - Projection.worldY(bounds.northeast.latitude, 1.0));
        double zoomX = lngFraction > 0 ? log2(width / (worldAtZoom0 * lngFraction)) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2(height / (worldAtZoom0 * latFraction)) : MAX_ZOOM;
        return clamp((float) Math.min(zoomX, zoomY));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
