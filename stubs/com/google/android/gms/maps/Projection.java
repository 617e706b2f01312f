// Stand-in for the Google Maps projection: a plain linear mapping around the camera target, bearing ignored
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final LatLng target;
    private final double degreesPerPixel;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        target = camera.target;
        degreesPerPixel = degreesPerPixel(camera.zoom);
        this.width = width;
        this.height = height;
    }

    /** The whole world (360 degrees) spans 256 pixels at zoom 0, twice as many at each next zoom. */
    static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2.0, zoom));
    }

    static double zoomFor(double degreesPerPixel) {
        return Math.log(360.0 / (256.0 * degreesPerPixel)) / Math.log(2.0);
    }

    /**
     * Latitude maps linearly here, without the Mercator stretch Google Maps applies away from the
     * equator.
     */
    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(width / 2.0 + (point.longitude - target.longitude) / degreesPerPixel),
                (int) Math.round(height / 2.0 - (point.latitude - target.latitude) / degreesPerPixel));
    }

    LatLng fromScreenLocation(float x, float y) {
        return new LatLng(target.latitude - (y - height / 2.0) * degreesPerPixel,
                target.longitude + (x - width / 2.0) * degreesPerPixel);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(0, height), fromScreenLocation(width, 0)));
    }
}
