// Stand-in for Google Maps (Play services, not on this machine): a map kept in memory.
// It keeps its markers, camera, listeners and my-location; a marker tap and a location fix are
// played through click() and setMyLocation().
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps markers, camera and listeners in memory; click() and setMyLocation() play a tap and a fix.
 * Unlike Google Maps, animateCamera jumps at once and calls the camera listener straight away, a
 * tap hits a marker only at exactly its position, and an unconsumed marker tap only moves the
 * camera target, without opening an info window.
 */
public class GoogleMap {
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChangeListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public Location getMyLocation() { return myLocationEnabled ? myLocation : null; }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(cameraPosition);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The device's location layer reports a fix. */
    public void setMyLocation(Location location) {
        myLocation = location;
        if (myLocationEnabled && myLocationChangeListener != null)
            myLocationChangeListener.onMyLocationChange(location);
    }

    /** The user taps the map at a point, or on a marker there. */
    public void click(LatLng point) {
        for (Marker marker : markers)
            if (marker.getPosition().equals(point)) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
                    return;
                cameraPosition = new CameraPosition(point, cameraPosition.zoom);
                return;
            }
        if (mapClickListener != null)
            mapClickListener.onMapClick(point);
    }
}
