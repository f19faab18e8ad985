// Stand-in for Google Maps (Play services, not on this machine): a map kept in memory.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
    }

    public String getTitle() { return title; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) { position = latLng; }
    public void remove() { map.markers.remove(this); }
}
