/*
 * Embeds a Google map in a Cocos2d-x activity's layout and lets the game side place, move and
 * remove markers, move the camera and ask for distances. Map events flow back through static
 * MainActivity calls. The constructor builds a MapView only when the map type is 0, runs its
 * create and resume steps itself, and requests the map asynchronously; onMapReady then stores the
 * map and registers the listeners. Until that callback runs, map is null and every method that
 * needs it does nothing. Markers are kept by the caller's ID so later updates and removals can
 * find them.
 */
package com.solroria.edxschoolkiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cocos2dxMapView  extends SupportMapFragment implements  GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, LocationListener {
    /**
     * Static, so every instance shares it. Each constructor call overwrites it, and onMapReady
     * reads it to reach the location service.
     */
    static Cocos2dxActivity mCocos2dxActivity = null;
    private String TAG = "Cocos2dxMapView";
    private static final float MIN_DISTANCE = 10;
    private static final long MIN_TIME = 400;
    private static final float MAP_ZOOM_IN_VALUE = 18;
    /**
     * Also static and overwritten by each constructor; only 0 leads to a map view being created.
     */
    private static int _mapType = 0;
    private FrameLayout mLayout = null;
    public MapView mapView = null;
    public GoogleMap map = null;
    private LocationManager locationManager = null;
    /**
     * Maps caller-chosen marker IDs to markers on the map. AddMark fills it and RemoveMark drops
     * entries one by one.
     */
    private HashMap<Integer, Marker> mHashMap = new HashMap<Integer, Marker>();
    private HashMap<Integer, Marker> mGaodeHashMap = new HashMap<Integer, Marker>();

    public Cocos2dxMapView(Cocos2dxActivity activity, FrameLayout mLayout, int mapType) {
        super();
        this.mLayout = mLayout;
        mCocos2dxActivity = activity;
        _mapType = mapType;
        // For any other map type nothing is created and map stays null, so the map calls below
        // become no-ops.
        if (_mapType == 0) {
            this.mapView= new MapView(activity);
            mLayout.addView(this.mapView);
            // A standalone MapView must get lifecycle calls from its host; here create and resume
            // are forwarded once at construction, with no saved state.
            this.mapView.onCreate(null);
            this.mapView.onResume();
            this.mapView.getMapAsync(this);
        }
        Log.v(TAG, "new Cocos2dxMapView");
    }

    /**
     * Returns null when the file is missing or anything throws. BitmapFactory also yields null for
     * data it cannot decode, and AddMark then falls back to the default marker icon.
     */
    public static Bitmap loadFromFile(String filename) {
        try {

            File f = new File(filename);
            if (!f.exists()) {
                return null;
            }
            return BitmapFactory.decodeFile(filename);
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * Keeps the map and registers this fragment for my-location changes, clicks, long clicks,
     * camera moves and marker taps, and turns on the my-location layer.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;
            // Kept for the last-known-location fallbacks in UpdateMyLocation.
            locationManager = (LocationManager) mCocos2dxActivity.getSystemService(Context.LOCATION_SERVICE);
            googleMap.setOnMyLocationChangeListener(this);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLongClickListener(this);
            googleMap.setOnCameraChangeListener(this);
            // The my-location layer is what makes getMyLocation and onMyLocationChange deliver
            // positions.
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnMarkerClickListener(this);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Latitude and longitude are narrowed from double to float before being passed on, which
        // loses some precision.
        MainActivity.GoogleMapMyPosition((float) location.getLatitude(),
                (float) location.getLongitude(), 0);
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public void onMapLongClick(LatLng point) {
        Log.v(TAG, "onMapLongClick");
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        Log.v(TAG, "onCameraChange");

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The marker is reported only by its title, so markers that share a title cannot be told
        // apart here.
        MainActivity.GoogleMapClickMark(marker.getTitle());

        // Returning false lets the map also run its default tap behaviour, centring on the marker
        // and opening its info window.
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Same report as onMyLocationChange; UpdateMyLocation also calls this directly with a last
        // known fix.
        MainActivity.GoogleMapMyPosition((float) location.getLatitude(),
                (float) location.getLongitude(), 0);

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * Animates the camera to the point at the fixed zoom of 18; ignored until the map is ready.
     */
    public void SetView(float lati, float logi) {

        if (this.map != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lati, logi), Cocos2dxMapView.MAP_ZOOM_IN_VALUE);
            this.map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Needs both a ready map and a current fix from the my-location layer; otherwise it returns -1
     * and reports nothing.
     */
    public float CalcMapDist(float s_lati, float s_longti) {

        Location my = (this.map != null) ? this.map.getMyLocation() : null;
        if (my != null) {
            // Metres from my location to the point, also sent to native code.
            float[] results = new float[1];
            Location.distanceBetween(my.getLatitude(), my.getLongitude(), s_lati, s_longti, results);
            MainActivity.GoogleMapDistance(results[0]);
            return results[0];
        }
        return -1;
    }

    /**
     * A marker whose icon file cannot be loaded gets the default pin. Reusing an ID replaces the
     * stored entry, which leaves the earlier marker on the map but no longer reachable by
     * UpdateMarkPosition or RemoveMark.
     */
    public void AddMark(String nameStr, String desc, float lati, float logi, String markFileName, int markID) {

        if (this.map != null) {

            Bitmap mark = loadFromFile(markFileName);
            if (mark == null) {
                Marker marker = this.map.addMarker(new MarkerOptions().position(new LatLng(lati, logi)).title(nameStr).snippet(desc));
                if (marker != null) {
                    this.mHashMap.put(markID, marker);
                }
            } else {
                Marker marker = this.map.addMarker(new MarkerOptions().position(new LatLng(lati, logi)).title(nameStr).snippet(desc).icon(BitmapDescriptorFactory.fromBitmap(mark)));
                if (marker != null) {
                    this.mHashMap.put(markID, marker);
                }
            }
        }
    }

    /**
     * Unknown IDs are ignored, and any exception from the marker is swallowed.
     */
    public void UpdateMarkPosition(int markIndex, float lati, float logi) {
        if (this.map != null) {
            try {
                Marker marker = this.mHashMap.get(markIndex);
                if (marker != null) {
                    marker.setPosition(new LatLng(lati, logi));
                }
            } catch (Exception e) {
            }
        }
    }

    public void RemoveMark(int markIndex) {
        if (this.map != null) {
            try {
                Marker marker = this.mHashMap.get(markIndex);
                if (marker != null) {
                    // Removes the marker from the map first, then drops its ID so the ID can be
                    // reused.
                    marker.remove();
                    this.mHashMap.remove(markIndex);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tries the sources in a fixed order: the map's own fix, the last GPS fix, the last network
     * fix, then the best enabled coarse provider. It stops at the first one that yields a location
     * and reports it through onLocationChanged; if none does, nothing is reported.
     */
    public void UpdateMyLocation() {
        if (this.map != null) {

            Location location = this.map.getMyLocation();
            if (location == null && locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locationManager != null) {
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null && locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                String bestProvider = locationManager.getBestProvider(criteria,
                        true);
                location = locationManager.getLastKnownLocation(bestProvider);
            }
            if (location != null) {
                onLocationChanged(location);
            }
        }
    }


    /**
     * Checks whether the Google Maps app package is installed. When it is not and install is true,
     * a non-cancelable dialog offers an Install button that opens the store page and finishes the
     * activity. The method returns false at once and does not wait for the dialog.
     */
    static boolean CheckServiceEnabled(final MainActivity activity,
                                       boolean install) {
        try {
            activity.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0	);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (install) {
                new AlertDialog.Builder(activity).setMessage(
                        "Please install Google Maps").setCancelable(false)
                        .setPositiveButton("Install",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.google.android.apps.maps"));
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                }).show();
            }
            return false;
        }
    }
}
