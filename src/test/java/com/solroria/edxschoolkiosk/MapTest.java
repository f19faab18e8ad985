/*
 * Tests the map and location calls MainActivity exposes to the engine. The first test opens a map
 * layout at a given position and size. It adds a mark, moves it by its numeric id, taps it and
 * removes it, then checks which position and distance are reported before closing the map. The
 * second test starts location updates, checks that a GPS fix reaches the engine, and checks that
 * none does after stopping.
 */
package com.solroria.edxschoolkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends EngineTest {
    /**
     * Builds a GPS fix with the given coordinates, stamped with the current time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void mapKeepsMarksReportsTapsPositionAndDistance() {
        // Two of the arguments are read back below from the layout params: left margin 10 and
        // height 200.
        MainActivity.callOpenGoogleMap(10, 20, 300, 200, 0);
        idle();
        FrameLayout layout = ReflectionHelpers.getStaticField(MainActivity.class, "mMapLayout");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(200, params.height);
        assertTrue(layout.isAttachedToWindow());
        assertTrue(layout.getChildAt(0) instanceof MapView);

        MainActivity.callAddGoogleMapMark("Hall", "main hall", 22.3f, 114.2f, "", 7);
        // Marks are addressed by the id given when they were added, here 7, both for moving and
        // for removal.
        MainActivity.callMapSetMarkPosition(7, 22.4f, 114.1f);
        idle();
        GoogleMap map = MainActivity.mMapView.map;
        Marker hall = map.markers.get(0);
        assertEquals(new LatLng(22.4f, 114.1f), hall.getPosition());
        // Taps at the mark's moved position; the engine must receive the mark's title.
        map.click(hall.getPosition());
        assertTrue(engine().contains("GoogleMapClickMark(Hall)"));
        MainActivity.callMapRemoveMark(7);
        idle();
        assertTrue(map.markers.isEmpty());

        // Without a fix of the map's own, the last GPS fix is reported.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(22.2, 114.1));
        // The log is cleared before each position query, so contains cannot match an earlier
        // report.
        LOG.delete();
        MainActivity.callUpdateMyLocation();
        assertTrue(engine().contains("GoogleMapMyPosition(22.2, 114.1, 0)"));
        // Once the map has its own fix, that fix is reported instead of the last GPS fix.
        map.setMyLocation(fix(22.3, 114.2));
        LOG.delete();
        MainActivity.callUpdateMyLocation();
        assertTrue(engine().contains("GoogleMapMyPosition(22.3, 114.2, 0)"));
        MainActivity.callGetGoogleMapDist(22.31f, 114.2f);
        // The distance from the map's fix at 22.3, 114.2 to 22.31, 114.2 is 0.01 degree of
        // latitude, about 1108 m, accepted within 5; the engine line must start with 110 as well.
        assertEquals(1108, MainActivity.callGetDistResult(), 5);
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("GoogleMapDistance(110")));

        MainActivity.callCloseGoogleMap();
        idle();
        assertFalse(layout.isAttachedToWindow());
        assertNull(MainActivity.mMapView);
    }

    @Test
    public void lbsReportsFixesUntilStopped() {
        // Grants fine location and enables the GPS provider, so that the start can request GPS
        // updates.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity.callLBS_Start();
        idle();
        shadowOf(manager).simulateLocation(fix(22.5, 114.0));
        assertTrue(engine().contains("GoogleMapMyPosition(22.5, 114, 0)"));

        MainActivity.callLBS_Stop();
        idle();
        // The log is cleared after stopping, so any fix still delivered would show up as a new
        // line.
        LOG.delete();
        shadowOf(manager).simulateLocation(fix(22.6, 114.0));
        assertTrue(engine().isEmpty());
    }
}
