package com.pririlix.dorrevan.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.preferences.MapTypeNames;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

/**
 * The observer's point with the compass dial around it (the sun and moon where they stand, their
 * rise and set directions), the target point and the line to it, labelled with the target's
 * distance and azimuth. A locked point is drawn red.
 */
public class TargetOverlay extends Overlay {

	private final CompassView compass;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point location = new Point(), target = new Point();
	private GeoPoint locationPoint, targetPoint;
	private boolean locationLocked, targetLocked, showCompass = true;
	private int width, height;

	public TargetOverlay(CompassView compass) {
		this.compass = compass;
		paint.setStrokeWidth(3);
	}

	public void setLabelSize(float size) {
		paint.setTextSize(size);
	}

	public void setLocationLocked(boolean locked) {
		locationLocked = locked;
	}

	public void setTargetLocked(boolean locked) {
		targetLocked = locked;
	}

	public void setLocationPoint(GeoPoint point) {
		locationPoint = point;
	}

	public GeoPoint getLocationPoint() {
		return locationPoint;
	}

	public void setTargetPoint(GeoPoint point) {
		targetPoint = point;
	}

	/** The dial takes the map's size. */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		compass.onSizeChanged(w, h, oldw, oldh);
	}

	/** The compass takes the data the event announces; a full load or changed preferences rereads the compass layer. */
	public void handleEvent(DataEvent event) {
		compass.onEvent(event);
		if (event.type == 5 || event.type == 6) {
			showCompass = MapTypeNames.getBoolean(compass.getContext(), "map_show_compass", true);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || locationPoint == null) {
			return;
		}
		mapView.getProjection().toPixels(locationPoint, location);
		if (showCompass) {
			canvas.save();
			canvas.translate(location.x - width / 2f, location.y - height / 2f);
			compass.getDelegate().draw(canvas);
			canvas.restore();
		}
		if (targetPoint != null) {
			mapView.getProjection().toPixels(targetPoint, target);
			float[] result = new float[2];
			Location.distanceBetween(locationPoint.getLatitudeE6() / 1E6, locationPoint.getLongitudeE6() / 1E6,
					targetPoint.getLatitudeE6() / 1E6, targetPoint.getLongitudeE6() / 1E6, result);
			paint.setColor(targetLocked ? Color.RED : Color.BLUE);
			canvas.drawLine(location.x, location.y, target.x, target.y, paint);
			canvas.drawCircle(target.x, target.y, paint.getTextSize() / 3, paint);
			canvas.drawText(FormatUtil.formatMetricDistance(result[0]) + "  " + FormatUtil.formatAzimuth(result[1]),
					target.x + paint.getTextSize() / 2, target.y - paint.getTextSize() / 2, paint);
		}
		paint.setColor(locationLocked ? Color.RED : Color.BLUE);
		canvas.drawCircle(location.x, location.y, paint.getTextSize() / 3, paint);
	}
}
