/*
 * Checks TrackerService, which watches GPS fixes and reports to the backend when signed-in Alice
 * enters a beacon's area. at() builds each fix after moving the shadow clock forward 11 s, which
 * is more than the 10 s interval the service asks for. tracked() asks the backend for a beacon's
 * visit count and subtracts the questions this test has asked itself, counted in asked. The tests
 * cover starting and binding from MainActivity and tearing down, one track per entry including the
 * fix known before the beacons arrive, and location updates starting only after the permission is
 * granted.
 */
package com.quadazo.brambleton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class TrackerServiceTest extends AppTestSupport {

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A fix 11 s after the last one (the service asks for at most one every 10 s). */
    private Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Advancing the clock before stamping gives both the wall time and the elapsed-realtime
        // stamps 11 s after the previous fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Counts this test's own track questions; it starts at 0 in each test because JUnit makes a
     * new instance for every test method.
     */
    private int asked;

    /** How often the app tracked Alice at a beacon (the backend counts each of these questions too). */
    private int tracked(int beacon) throws Exception {
        // Worked example: after one real track, the first question returns visits 2 (the track
        // plus this question), ++asked makes asked 1, and the result is 1.
        return api("POST", "beacons/" + beacon + "/track", ALICE, null).get("visits").getAsInt() - ++asked;
    }

    @Test
    public void boundForASignedInUserEnteringABeaconAreaIsTracked() throws Exception {
        signInAlice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        // The bind for TrackerService is wired to this instance's own binder, so MainActivity's
        // bind reaches the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackerService.class), service.get().onBind(null));
        MainActivity main = startMain();
        // Starting MainActivity starts the service, and isRunning reports true once it has.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(TrackerService.isRunning());

        // a few metres from the clubhouse entrance (beacon 1, radius 30 m)
        gps().simulateLocation(at(39.02522, -77.53772));
        settle();
        assertEquals(1, tracked(1));
        assertTrue(api("GET", "events/mine", ALICE, null).toString().contains("Welcome to the clubhouse!"));

        main.finish();
        // Destroying the service must clear the running flag and remove every location listener it
        // registered.
        service.destroy();
        assertFalse(TrackerService.isRunning());
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void tracksOncePerEntryAndChecksTheFixKnownBeforeTheBeacons() throws Exception {
        signInAlice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device already knows it is at the pool gate (beacon 2) when the beacons arrive
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, at(39.0260, -77.5390));
        Robolectric.buildService(TrackerService.class).create();
        settle();
        assertEquals(1, tracked(2));

        gps().simulateLocation(at(39.02605, -77.53905));
        settle();
        // A fix a few metres further on is still inside the pool area, so the count stays at 1.
        assertEquals("staying inside is no new entry", 1, tracked(2));

        // 0.004 degrees north is about 440 m, which is outside the area. Coming back to the gate
        // then counts as a second entry.
        gps().simulateLocation(at(39.0300, -77.5390));
        gps().simulateLocation(at(39.0260, -77.5390));
        settle();
        assertEquals("left and came back", 2, tracked(2));
    }

    @Test
    public void startsTrackingOnceTheLocationPermissionIsGranted() {
        signInAlice();
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackerService.class), service.get().onBind(null));
        MainActivity main = startMain();
        // No permission has been granted yet, so no listener is registered, and MainActivity has
        // asked for fine location.
        assertTrue(gps().getLocationUpdateListeners().isEmpty());

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered with the request code MainActivity used. After the grant, a
        // location listener is registered.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(gps().getLocationUpdateListeners().isEmpty());
    }
}
