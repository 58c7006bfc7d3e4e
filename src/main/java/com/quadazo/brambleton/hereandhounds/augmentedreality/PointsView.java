package com.quadazo.brambleton.hereandhounds.augmentedreality;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.quadazo.brambleton.hereandhounds.augmentedreality.appunta.android.point.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the points around the current location, seen from above: the centre is the location, the
 * top of the view is the heading, and the ring is AppuntaConstants.MAX_DISTANCE away. Each point
 * sits at its bearing and at its distance (points beyond the ring sit on it).
 */
public class PointsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location location;
    private List<Point> points = new ArrayList<>();
    private float heading;
    private int maxDistance = 1;

    public PointsView(Context context) {
        this(context, null);
    }

    public PointsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPoints(Location location, List<Point> points, int maxDistance) {
        this.location = location;
        this.points = points;
        this.maxDistance = Math.max(1, maxDistance);
        invalidate();
    }

    /**
     * @param heading degrees clockwise from north that the top of the view faces
     */
    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) * 0.42f;
    }

    /**
     * Where a point is drawn: {x, y, distance in metres}.
     */
    float[] position(Point point) {
        float distance = location.distanceTo(point.getLocation());
        double angle = Math.toRadians(location.bearingTo(point.getLocation()) - heading);
        float radius = ringRadius() * Math.min(1f, distance / maxDistance);
        return new float[]{getWidth() / 2f + (float) (radius * Math.sin(angle)),
                getHeight() / 2f - (float) (radius * Math.cos(angle)), distance};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = ringRadius();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, ring, paint);
        canvas.drawCircle(cx, cy, ring / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        double north = Math.toRadians(-heading);
        canvas.drawText("N", cx + (float) (ring * Math.sin(north)), cy - (float) (ring * Math.cos(north)), paint);
        if (location == null) {
            return;
        }
        canvas.drawCircle(cx, cy, paint.getStrokeWidth() * 3, paint);
        for (Point point : points) {
            float[] position = position(point);
            point.getRenderer().drawPoint(point, canvas, position[0], position[1], position[2]);
        }
    }
}
