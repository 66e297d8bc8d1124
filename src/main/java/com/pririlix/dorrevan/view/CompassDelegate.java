package com.pririlix.dorrevan.view;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import java.util.Locale;

/**
 * Draws a CompassView: a dial turned to the device's heading and tilted by its pitch, with the
 * sun and moon where they stand (nearer the centre the higher they are) and the directions of
 * their rise and set. While tracking, the heading comes from the sensors; otherwise north is up.
 * A drag turns the dial by hand.
 */
public class CompassDelegate {

	private static final int SUN = Color.rgb(255, 200, 0), MOON = Color.rgb(170, 190, 255);

	private final CompassView view;
	private CompassView attached;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Camera camera = new Camera();
	private final Matrix matrix = new Matrix();

	private int width, height;
	private float centerX, centerY, radius;
	private float azimuth, pitch, declination, turn, touchAngle;
	private int accuracy = -1, selectedItem;
	private boolean running, tracking = true;
	private boolean showGrid = true, showLabels, showMarkers = true, showOverlays = true, showPaths = true, showHeading, showAccuracy;
	private float sunAzimuth = Float.NaN, sunAltitude, moonAzimuth = Float.NaN, moonAltitude;
	private float sunrise = Float.NaN, sunset = Float.NaN, moonrise = Float.NaN, moonset = Float.NaN;

	public CompassDelegate(CompassView view) {
		this.view = view;
	}

	/** Takes the sun and moon from the calculator, which the event's sender has brought up to date. */
	public void updateSunData(DataEvent event) {
		SunMoonCalculator calculator = SunMoonCalculator.getInstance();
		if (!calculator.isReady()) {
			return;
		}
		RiseSetTable sun = calculator.getCurrentData().getSunTable();
		RiseSetTable moon = calculator.getCurrentData().getMoonTable();
		RiseSetEvent current = sun.getEvent(EventType.CurrentSun);
		sunAzimuth = current.getTrueAzimuth();
		sunAltitude = current.getAltitude();
		current = moon.getEvent(EventType.CurrentMoon);
		moonAzimuth = current.getTrueAzimuth();
		moonAltitude = current.getAltitude();
		sunrise = azimuth(sun, EventType.Sunrise);
		sunset = azimuth(sun, EventType.Sunset);
		moonrise = azimuth(moon, EventType.Moonrise);
		moonset = azimuth(moon, EventType.Moonset);
		updateOrientation();
	}

	private static float azimuth(RiseSetTable table, EventType type) {
		RiseSetEvent event = table.getEvent(type);
		return event.absent ? Float.NaN : event.getTrueAzimuth();
	}

	/** The device's magnetic heading, in degrees. */
	public void setAzimuth(float azimuth) {
		if (running && tracking) {
			this.azimuth = azimuth;
			updateOrientation();
		}
	}

	public void setPitch(float pitch) {
		if (running && tracking) {
			this.pitch = pitch;
			updateOrientation();
		}
	}

	/** One of SensorManager's SENSOR_STATUS_ values, for the heading's accuracy. */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
		updateOrientation();
	}

	public void setDeclination(float declination) {
		this.declination = declination;
		updateOrientation();
	}

	public void start() {
		running = true;
		updateOrientation();
	}

	public void stop() {
		running = false;
	}

	public void pause() {
		stop();
	}

	public void resume() {
		start();
	}

	public void reset() {
		resetOrientation();
		resetView();
	}

	public void resetOrientation() {
		azimuth = 0;
		pitch = 0;
		updateOrientation();
	}

	public void resetView() {
		turn = 0;
		updateOrientation();
	}

	/** Fits the dial to the view's size. */
	public void calibrate() {
		centerX = width / 2f;
		centerY = height / 2f;
		radius = Math.min(width, height) * 0.42f;
	}

	/** Redraws the view, and the attached one, with the latest heading and data. */
	public void updateOrientation() {
		view.postInvalidate();
		if (attached != null) {
			attached.postInvalidate();
		}
	}

	public void release() {
		stop();
	}

	public void dispose() {
		release();
		attached = null;
	}

	/** Another view to redraw with this one. */
	public void attachView(CompassView view) {
		attached = view;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
		if (!tracking) {
			resetOrientation();
		}
	}

	/** The body whose azimuth and altitude are written beside it: 0 sun, 1 moon. */
	public void setSelectedItem(int item) {
		selectedItem = item;
		updateOrientation();
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	public void setShowHeading(boolean show) {
		showHeading = show;
	}

	public void setShowAccuracy(boolean show) {
		showAccuracy = show;
	}

	public void hideMarkers() {
		showMarkers = false;
	}

	public void hideOverlays() {
		showOverlays = false;
	}

	public void hidePaths() {
		showPaths = false;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		calibrate();
	}

	public boolean onTouchEvent(MotionEvent event) {
		float angle = (float) Math.toDegrees(Math.atan2(event.getX() - centerX, centerY - event.getY()));
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			turn += (angle - touchAngle + 540) % 360 - 180;
			updateOrientation();
		}
		touchAngle = angle;
		return true;
	}

	public void draw(Canvas canvas) {
		if (radius <= 0) {
			return;
		}
		float up = turn - azimuth - (tracking ? declination : 0);
		canvas.save();
		camera.save();
		camera.rotateX(pitch);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		canvas.concat(matrix);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 60);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(centerX, centerY, radius, paint);
		if (showGrid) {
			for (int a = 0; a < 360; a += 10) {
				line(canvas, up + a, a % 90 == 0 ? 0.85f : 0.93f);
			}
		}
		if (showPaths) {
			paint.setColor(SUN);
			line(canvas, up + sunrise, 0);
			line(canvas, up + sunset, 0);
			paint.setColor(MOON);
			line(canvas, up + moonrise, 0);
			line(canvas, up + moonset, 0);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(radius / 7);
		if (showLabels) {
			String[] labels = { "N", "E", "S", "W" };
			for (int i = 0; i < 4; i++) {
				paint.setColor(i == 0 ? Color.RED : Color.WHITE);
				canvas.drawText(labels[i], x(up + 90 * i, 0.72f), y(up + 90 * i, 0.72f) + paint.getTextSize() / 3, paint);
			}
		}
		if (showMarkers) {
			marker(canvas, up + sunAzimuth, sunAzimuth, sunAltitude, SUN, selectedItem == 0);
			marker(canvas, up + moonAzimuth, moonAzimuth, moonAltitude, MOON, selectedItem == 1);
		}
		canvas.restore();

		paint.setColor(Color.WHITE);
		if (showHeading) {
			canvas.drawText(String.format(Locale.US, "%.0f°", (360 + azimuth + (tracking ? declination : 0)) % 360), centerX, paint.getTextSize(), paint);
		}
		if (showAccuracy && accuracy >= SensorManager.SENSOR_STATUS_UNRELIABLE) {
			int[] status = { R.string.sensor_status_unreliable, R.string.sensor_status_low, R.string.sensor_status_medium, R.string.sensor_status_high };
			canvas.drawText(view.getResources().getString(status[Math.min(accuracy, 3)]), centerX, height - paint.getTextSize() / 2, paint);
		}
	}

	/** The point at the given angle from the top of the dial and share of its radius. */
	private float x(float angle, float share) {
		return centerX + (float) Math.sin(Math.toRadians(angle)) * radius * share;
	}

	private float y(float angle, float share) {
		return centerY - (float) Math.cos(Math.toRadians(angle)) * radius * share;
	}

	/** From the given share of the radius out to the ring; nothing for a missing direction. */
	private void line(Canvas canvas, float angle, float inner) {
		if (!Float.isNaN(angle)) {
			canvas.drawLine(x(angle, inner), y(angle, inner), x(angle, 1), y(angle, 1), paint);
		}
	}

	/** A body at its azimuth: the horizon on the ring, the zenith at the centre; hollow below the horizon. */
	private void marker(Canvas canvas, float angle, float azimuth, float altitude, int color, boolean selected) {
		if (Float.isNaN(angle)) {
			return;
		}
		float share = (90 - Math.max(altitude, 0)) / 90;
		float x = x(angle, share), y = y(angle, share);
		paint.setColor(color);
		paint.setStyle(altitude < 0 ? Paint.Style.STROKE : Paint.Style.FILL);
		canvas.drawCircle(x, y, radius / 12, paint);
		paint.setStyle(Paint.Style.FILL);
		if (showOverlays && selected) {
			canvas.drawText(String.format(Locale.US, "%.0f° %.0f°", azimuth, altitude), x, y - radius / 8, paint);
		}
	}
}
