// Stand-in for a Google Maps polyline: a line kept in its map's polyline list
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final PolylineOptions options;

    /** Made by the map stand-in, which passes its polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
        owner.add(this);
    }

    public void remove() { owner.remove(this); }
}
