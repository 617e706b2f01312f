// Stand-in for the Google Maps PolylineOptions: points, width, colour and joints of a line to add
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Width and colour start at 0 here; in Maps they default to 10 pixels and opaque black.
     */
    float width;
    int color;
    int jointType;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions width(float width) { this.width = width; return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }
}
