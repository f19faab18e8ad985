// Stand-in for Google Maps (Play services, not on this machine): a map kept in memory.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
