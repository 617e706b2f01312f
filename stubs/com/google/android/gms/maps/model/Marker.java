// Stand-in for a Google Maps marker: a pin kept in its map's marker list, with a tag
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private Object tag;

    /** Made by the map stand-in, which passes its marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        owner.add(this);
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void remove() { owner.remove(this); }
}
