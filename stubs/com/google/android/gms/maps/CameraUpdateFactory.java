// Stand-in for the Google Maps camera change factory: go to a position, a point at a zoom, or fit a box
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((from, width, height) -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((from, width, height) ->
                new CameraPosition.Builder().target(target).zoom(zoom).bearing(from.bearing).build());
    }

    /** Centres the box and takes the closest zoom that shows it inside the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height) -> {
            LatLng sw = bounds.southwest, ne = bounds.northeast;
            LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            double degreesPerPixel = Math.max((ne.longitude - sw.longitude) / (width - 2 * padding),
                    (ne.latitude - sw.latitude) / (height - 2 * padding));
            // A view not yet laid out, or padding too large, keeps the old zoom here, while Google
            // Maps throws before layout.
            float zoom = width <= 2 * padding || height <= 2 * padding ? from.zoom
                    : degreesPerPixel <= 0 ? Projection.MAX_ZOOM
                    : (float) Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, Projection.zoomFor(degreesPerPixel)));
            return new CameraPosition.Builder().target(centre).zoom(zoom).build();
        });
    }
}
