/*
 * Gets the device's last known location, asks the server for places within
 * AppuntaConstants.MAX_DISTANCE, and turns them into points drawn by renderer. It passes them to
 * PointsView along with the location and lists them in the status text. Control runs from onCreate
 * to loadLocation, with a permission round trip through onRequestPermissionsResult when needed,
 * then to the fused provider, getNearByPlaces and showStatus. The orientation listener is
 * registered only between onResume and onPause, and it turns the drawing by passing each azimuth
 * to PointsView.
 */
package com.quadazo.brambleton.hereandhounds.augmentedreality;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.FragmentActivity;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;
import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.renderer.PointRenderer;
import com.quadazo.brambleton.hereandhounds.model.PointsModel;
import com.quadazo.brambleton.model.NearByPlaces;
import com.quadazo.brambleton.model.OPA;
import com.quadazo.brambleton.rest.ApiCallback;
import com.quadazo.brambleton.rest.ApiClient;
import com.quadazo.brambleton.rest.ApiInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the places within AppuntaConstants.MAX_DISTANCE of the current location, drawn by bearing
 * and distance (PointsView) and listed in the status text. The top of the drawing follows the
 * orientation sensor when the device has one; without it, the top is north.
 */
public class AugmentedRealityActivity extends FragmentActivity implements SensorEventListener {

    /**
     * Request code checked in onRequestPermissionsResult to recognise this permission request.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Eight 45-degree compass sectors, starting at north and going clockwise; showStatus picks one
     * by rounding the bearing.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private PointsView pointsView;
    private TextView statusTextView;
    private SensorManager sensorManager;
    private Sensor orientationSensor;

    /**
     * Every point is a filled dot with the place name and its distance under it.
     */
    private final PointRenderer renderer = new PointRenderer() {
        // One Paint is shared by every point, so drawPoint sets its alignment, size and colour
        // again on each call.
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void drawPoint(Point point, Canvas canvas, float x, float y, float distance) {
            // Sizes are in dp multiplied by density: a 7 dp dot, the name 22 dp below the dot's
            // centre and the distance 38 dp below it.
            float density = getResources().getDisplayMetrics().density;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(13 * density);
            paint.setColor(getResources().getColor(R.color.colorAccent));
            canvas.drawCircle(x, y, 7 * density, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(point.getName(), x, y + 22 * density, paint);
            // The distance is rounded to whole metres, so 123.6 is shown as "124 m".
            canvas.drawText(String.format(Locale.getDefault(), "%d m", Math.round(distance)), x, y + 38 * density, paint);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_augmented_reality);
        pointsView = findViewById(R.id.augmented_reality_view);
        statusTextView = findViewById(R.id.augmented_reality_tv_status);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null on devices without this sensor; onResume then registers nothing and the heading
        // stays at 0, which keeps north at the top.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        loadLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates while the screen is not in the foreground.
        sensorManager.unregisterListener(this);
    }

    /**
     * Asks for the location permission first when it is missing; the answer comes back to
     * onRequestPermissionsResult.
     */
    private void loadLocation() {
        // Without the permission, the status explains why and the request is made; the location is
        // read only after it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            statusTextView.setText(R.string.stubs_ar_no_permission);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        statusTextView.setText(R.string.stubs_ar_locating);
        // Reads only the cached last fix and does not request a new one, so with no recent fix the
        // result is null and the no-location text is shown.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            statusTextView.setText(R.string.stubs_ar_no_location);
                        } else {
                            getNearByPlaces(location);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant retries; a denial leaves the no-permission text in place.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLocation();
        }
    }

    private void getNearByPlaces(final Location location) {
        // The radius is read once, so the request, the view's ring and the status text all use the
        // same value.
        final int distance = AppuntaConstants.MAX_DISTANCE;
        startIndicator();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getNearByPlaces(location.getLatitude(), location.getLongitude(), distance)
                .enqueue(new ApiCallback<NearByPlaces>(this) {
                    @Override
                    public void onSuccess(NearByPlaces response) {
                        // A reply without places is treated as an empty list, so the view and the
                        // status show zero places.
                        List<OPA> places = response.places != null ? response.places : new ArrayList<OPA>();
                        List<Point> points = PointsModel.getPoints(renderer, places);
                        pointsView.setPoints(location, points, distance);
                        showStatus(location, points, distance);
                    }
                });
    }

    /**
     * "2 places within 1000 m", then one line per place: name, distance and compass direction.
     */
    private void showStatus(Location location, List<Point> points, int distance) {
        // The plural form is chosen by the number of points; that number and the radius fill the
        // format, for example "2 places within 1000 m".
        StringBuilder status = new StringBuilder(getResources().getQuantityString(R.plurals.stubs_ar_places, points.size(), points.size(), distance));
        for (Point point : points) {
            // bearingTo returns -180 to 180 degrees; adding 360 and taking the remainder maps it
            // to 0 to 360, so -90 becomes 270.
            float bearing = (location.bearingTo(point.getLocation()) + 360) % 360;
            status.append(String.format(Locale.getDefault(), "\n%s: %d m %s", point.getName(),
                    Math.round(location.distanceTo(point.getLocation())), DIRECTIONS[Math.round(bearing / 45) % 8]));
        }
        statusTextView.setText(status);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For the orientation sensor, values[0] is the azimuth in degrees clockwise from north,
        // which PointsView uses as the direction the top faces.
        pointsView.setHeading(event.values[0]);
    }

    /**
     * Accuracy changes do not affect the drawing.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
