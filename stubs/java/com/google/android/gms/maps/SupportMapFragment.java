// Stand-in for Google Maps (Play services, not on this machine): a map kept in memory.
// The fragment makes one map and hands it to each getMapAsync callback.
package com.google.android.gms.maps;

public class SupportMapFragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
