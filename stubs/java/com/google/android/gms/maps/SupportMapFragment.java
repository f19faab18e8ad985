// Stand-in for Google Maps (Play services, not on this machine): the fragment that the map view
// class extends; the map itself comes from MapView.
package com.google.android.gms.maps;

public class SupportMapFragment {
}
