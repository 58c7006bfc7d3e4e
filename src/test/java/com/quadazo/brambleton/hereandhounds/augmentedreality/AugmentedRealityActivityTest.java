/*
 * Checks that the augmented reality screen lists nearby places from a simulated GPS fix, and
 * places them on its view by bearing and distance. It also checks that the screen reports first a
 * missing permission and then a missing location. The search radius is the static
 * AppuntaConstants.MAX_DISTANCE, which one test narrows to 600 m and resetRadius sets back to 1000
 * after every test. The first test reads PointsView's private points list by reflection and
 * compares view.position with the expected spot on the ring.
 */
package com.quadazo.brambleton.hereandhounds.augmentedreality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

public class AugmentedRealityActivityTest extends AppTestSupport {

    /**
     * JUnit runs this after each test, even a failing one, so the narrowed static radius does not
     * carry over into other tests run in the same JVM.
     */
    @After
    public void resetRadius() {
        AppuntaConstants.MAX_DISTANCE = 1000;
    }

    /**
     * setup() takes the activity through create, start and resume, and settle() then runs before
     * the status text is read.
     */
    private AugmentedRealityActivity start() {
        AugmentedRealityActivity activity = Robolectric.buildActivity(AugmentedRealityActivity.class).setup().get();
        settle();
        return activity;
    }

    private static String status(AugmentedRealityActivity activity) {
        return ((TextView) activity.findViewById(R.id.augmented_reality_tv_status)).getText().toString();
    }

    @Test
    public void nearbyPlacesAreDrawnByBearingAndDistance() throws Exception {
        signInAlice();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.0260);
        here.setLongitude(-77.5360);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // the pool lies about 260 m west, the tennis courts about 480 m, the dog park 860 m away
        AppuntaConstants.MAX_DISTANCE = 600;

        AugmentedRealityActivity activity = start();
        assertEquals("2 places within 600 m\nCommunity Pool: 260 m W\nTennis Courts: 480 m W", status(activity));

        PointsView view = activity.findViewById(R.id.augmented_reality_view);
        Field field = PointsView.class.getDeclaredField("points");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Point> points = (List<Point>) field.get(view);
        assertEquals(2, points.size());
        Point pool = points.get(0);
        assertEquals(1, pool.getId());
        assertEquals("Community Pool", pool.getName());
        // due west at 260/600 of the ring's radius (0.42 of the smaller side)
        float[] at = view.position(pool);
        float ring = Math.min(view.getWidth(), view.getHeight()) * 0.42f;
        // Due west means x lies left of centre by ring * distance / 600, with at[2] used as the
        // distance, while y stays at the vertical centre. For 260 m the offset is 0.433 of the
        // ring radius, and the tolerance is 1 px.
        assertEquals(view.getWidth() / 2f - ring * at[2] / 600, at[0], 1f);
        assertEquals(view.getHeight() / 2f, at[1], 1f);
    }

    @Test
    public void withoutPermissionThenWithoutLocationNoPlacesLoad() {
        signInAlice();
        AugmentedRealityActivity activity = start();
        // Without a granted permission the status shows the no-permission text, and the activity
        // has asked for fine location.
        assertEquals(app.getString(R.string.stubs_ar_no_permission), status(activity));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is recorded first and then the result is delivered with request code 1. No fix
        // was simulated in this test, so the status moves on to the no-location text.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(app.getString(R.string.stubs_ar_no_location), status(activity));
    }
}
