package com.pririlix.dorrevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import java.util.Arrays;

/**
 * The AR overlay: the horizon and the day's sun and moon paths with their current positions,
 * projected for the device orientation and a field of view along the view's longer side.
 */
public class ArOverlayView extends View {

	private static final float DEFAULT_FOV = 60f;

	/**
	 * True while fieldOfView was reported for the current screen layout; then a new overlay draws
	 * with it before its camera reports. Cleared when the layout changes.
	 */
	public static boolean layoutInitialized = false;
	private static float fieldOfView = DEFAULT_FOV;

	private final float[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	private boolean cameraMode = false;
	private float[] sunPath = new float[0], moonPath = new float[0];
	private float[] sunNow, moonNow;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public ArOverlayView(Context context) {
		this(context, null);
	}

	public ArOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
	}

	public void setFieldOfView(float fov) {
		fieldOfView = fov;
		layoutInitialized = true;
		invalidate();
	}

	/** In camera mode the preview shows through; otherwise the sky is drawn dark. */
	public void setCameraMode(boolean cameraMode) {
		this.cameraMode = cameraMode;
		invalidate();
	}

	/** Device-to-world (east, north, up) rotation, remapped to this view's axes. */
	public void setRotationMatrix(float[] matrix) {
		System.arraycopy(matrix, 0, rotation, 0, 9);
		postInvalidate();
	}

	/** Reloads the paths from the current sun and moon data and redraws. */
	public void refresh() {
		SunMoonCalculator model = SunMoonCalculator.getInstance();
		if (model.isReady()) {
			RiseSetTable sun = model.getCurrentData().getSunTable();
			RiseSetTable moon = model.getCurrentData().getMoonTable();
			sunPath = path(sun);
			moonPath = path(moon);
			sunNow = position(sun.getEvent(EventType.CurrentSun));
			moonNow = position(moon.getEvent(EventType.CurrentMoon));
		}
		invalidate();
	}

	/** Azimuth and altitude pairs of the table's quarter-hour marks, in time order. */
	private static float[] path(RiseSetTable table) {
		float[] points = new float[2 * 100];
		int i = 0;
		for (RiseSetEvent event : table.getEvents()) {
			EventType type = event.getType();
			if ((type == EventType.Hour || type == EventType.HalfHour || type == EventType.QuarterHour) && i < points.length) {
				points[i++] = (float) event.getMagneticAzimuth();
				points[i++] = (float) event.getAltitude();
			}
		}
		return Arrays.copyOf(points, i);
	}

	private static float[] position(RiseSetEvent event) {
		return event.absent ? null : new float[] {(float) event.getMagneticAzimuth(), (float) event.getAltitude()};
	}

	/**
	 * Screen point of a direction (azimuth, altitude in degrees) into out, or false when it lies
	 * behind the camera.
	 */
	public final boolean project(float azimuth, float altitude, float[] out) {
		double az = Math.toRadians(azimuth), alt = Math.toRadians(altitude);
		double e = Math.cos(alt) * Math.sin(az), n = Math.cos(alt) * Math.cos(az), u = Math.sin(alt);
		double x = rotation[0] * e + rotation[3] * n + rotation[6] * u;
		double y = rotation[1] * e + rotation[4] * n + rotation[7] * u;
		double z = rotation[2] * e + rotation[5] * n + rotation[8] * u;
		if (z >= -0.01) return false;
		float fov = layoutInitialized ? fieldOfView : DEFAULT_FOV;
		double f = Math.max(getWidth(), getHeight()) / 2.0 / Math.tan(Math.toRadians(fov) / 2);
		out[0] = (float) (getWidth() / 2.0 + f * x / -z);
		out[1] = (float) (getHeight() / 2.0 - f * y / -z);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!cameraMode) canvas.drawColor(Color.rgb(16, 24, 48));
		float[] horizon = new float[146];
		for (int i = 0; i < 73; i++) horizon[2 * i] = 5 * i;
		drawPath(canvas, horizon, Color.WHITE);
		drawPath(canvas, sunPath, Color.YELLOW);
		drawPath(canvas, moonPath, Color.LTGRAY);
		drawBody(canvas, sunNow, Color.YELLOW);
		drawBody(canvas, moonNow, Color.LTGRAY);
	}

	private void drawPath(Canvas canvas, float[] points, int color) {
		Path path = new Path();
		float[] p = new float[2];
		boolean joined = false;
		for (int i = 0; i < points.length; i += 2) {
			boolean front = project(points[i], points[i + 1], p);
			if (front && joined) path.lineTo(p[0], p[1]);
			else if (front) path.moveTo(p[0], p[1]);
			joined = front;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}

	private void drawBody(Canvas canvas, float[] body, int color) {
		float[] p = new float[2];
		if (body == null || !project(body[0], body[1], p)) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(p[0], p[1], 12 * density, paint);
	}
}
