/*
 * Bound service that matches the device's location against a server-supplied list of beacon areas
 * and reports each entry into an area. onCreate loads the list asynchronously and registers GPS
 * and network updates if fine location is granted. Each fix runs onLocationChanged, which compares
 * the distance to every beacon with its radius. The inside set makes each stay in an area report
 * once, and a new report comes only after a fix outside it.
 */
package com.quadazo.brambleton.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quadazo.brambleton.model.BeaconsModel;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bound by MainActivity for a signed-in user. It follows the device's location and, each time the
 * user enters a beacon's area (within its radius), tells the server once (beacons/{id}/track).
 */
public class TrackerService extends Service implements LocationListener {

    private static final String TAG = TrackerService.class.getSimpleName();
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 5;

    /**
     * Static, so other code can ask whether an instance exists without binding to it.
     */
    private static boolean running;

    private final IBinder binder = new TrackerBinder();
    private final List<BeaconsModel.Beacon> beacons = new ArrayList<>();
    /**
     * Ids of the beacons whose area the user is in now.
     */
    private final Set<Integer> inside = new HashSet<>();
    private LocationManager locationManager;
    private boolean tracking;
    /**
     * Kept so that beacons arriving after the first fix can be checked against it at once.
     */
    private Location lastLocation;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        loadBeacons();
        startTracking();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Updates are removed only if a request was made, since startTracking may have returned
        // early without the permission.
        if (tracking)
            locationManager.removeUpdates(this);
        tracking = false;
        super.onDestroy();
    }

    /**
     * Starts the location updates once the location permission is granted.
     */
    public void startTracking() {
        // Can be called again once the permission is granted later; the tracking flag prevents
        // registering this listener twice.
        if (tracking || locationManager == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers the device lacks are skipped; if neither exists, tracking stays false and
            // a later call tries again.
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            tracking = true;
            // Feeding in the cached fix checks the beacons without waiting for the first update;
            // with both providers, the network fix runs last and becomes lastLocation.
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null)
                onLocationChanged(last);
        }
    }

    private void loadBeacons() {
        ApiClient.getClient().create(ApiInterface.class).getBeconsList().enqueue(new Callback<BeaconsModel>() {
            @Override
            public void onResponse(Call<BeaconsModel> call, Response<BeaconsModel> response) {
                if (response.body() == null || response.body().beacons == null)
                    return;
                beacons.clear();
                beacons.addAll(response.body().beacons);
                // Re-runs the check on the cached fix, since fixes that came before the list had
                // nothing to compare against.
                if (lastLocation != null)
                    onLocationChanged(lastLocation);
            }

            @Override
            public void onFailure(Call<BeaconsModel> call, Throwable t) {
                Log.e(TAG, "beacons: " + t);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        float[] distance = new float[1];
        for (BeaconsModel.Beacon beacon : beacons) {
            // A beacon without an id can neither be reported nor kept in the inside set, so it is
            // ignored.
            if (beacon.id == null)
                continue;
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), beacon.latitude, beacon.longitude, distance);
            // Example: for a beacon with radius 50, a distance of 42 m counts as inside, while 58
            // m counts as left, and the next entry is reported again.
            if (distance[0] <= beacon.radius) {
                // add returns false when the id is already inside, so staying in the area sends no
                // repeated track calls.
                if (inside.add(beacon.id))
                    track(beacon.id);
            } else {
                inside.remove(beacon.id);
            }
        }
    }

    private void track(int beaconId) {
        ApiClient.getClient().create(ApiInterface.class).trackBeacon(String.valueOf(beaconId)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null)
                    response.body().close();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "track: " + t);
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public class TrackerBinder extends Binder {
        public TrackerService getService() {
            return TrackerService.this;
        }
    }
}
