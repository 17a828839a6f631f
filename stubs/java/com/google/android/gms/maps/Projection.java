// Stand-in for Google Play services Maps' Projection (com.google.android.gms.maps, not able to run here): Web Mercator around the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Turns lat/lng into screen pixels of the map view and back, for the camera at the time it was made.
 * The camera target is the centre of the view; tilt and bearing are not taken into account.
 */
public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int viewWidth;
    private final int viewHeight;

    Projection(CameraPosition camera, int viewWidth, int viewHeight, float density) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = worldX(camera.target.longitude, worldSize);
        this.centerY = worldY(camera.target.latitude, worldSize);
    }

    /** Size in pixels of the whole world at a zoom level (256 dp at zoom 0). */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        double mercator = 0.5 * Math.log((1 + sin) / (1 - sin));
        return (1 - mercator / Math.PI) / 2 * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude, worldSize) - centerX;
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(location.latitude, worldSize) - centerY;
        return new Point((int) Math.round(viewWidth / 2.0 + dx), (int) Math.round(viewHeight / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - viewWidth / 2.0);
        double y = centerY + (point.y - viewHeight / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double mercator = Math.PI * (1 - 2 * y / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
        return new LatLng(latitude, longitude);
    }
}
