/*
 * Turns sensor events into a rotation matrix for the AR overlay. start reads the display rotation
 * to choose the axis remapping, then registers either the rotation vector alone or both the
 * accelerometer and the magnetometer. Each usable event rebuilds the rotation matrix, remaps it to
 * the screen's axes and passes it to the view. stop unregisters and clears the smoothing state, so
 * the next start begins from raw readings.
 */
package com.pririlix.sunsurveyorcore.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.WindowManager;

import com.pririlix.dorrevan.view.ArOverlayView;

/**
 * Feeds the AR overlay the device orientation: from the rotation vector sensor where there is
 * one (unless the setting "camera_use_legacy_sensor" asks for the older sensors), else from the
 * accelerometer and magnetometer. The matrix is remapped to the screen's axes.
 */
public class ArSensorController implements SensorEventListener {

	/**
	 * Weight of each new accelerometer or magnetometer reading in the low-pass filter: with a kept
	 * value of 10 and a new reading of 20, the kept value becomes 10 + 0.15 × 10 = 11.5.
	 */
	private static final float SMOOTHING = 0.15f;

	private final Context context;
	private final ArOverlayView arView;
	private AccuracyListener accuracyListener;
	private final float[] gravity = new float[3], geomagnetic = new float[3];
	private boolean hasGravity, hasGeomagnetic;
	private final float[] rotation = new float[9], remapped = new float[9];
	/**
	 * Screen axes handed to remapCoordinateSystem; start sets them from the display rotation, and
	 * these defaults fit the natural orientation.
	 */
	private int axisX = SensorManager.AXIS_X, axisY = SensorManager.AXIS_Y;

	public ArSensorController(Context context, ArOverlayView arView) {
		this.context = context;
		this.arView = arView;
	}

	public void setAccuracyListener(AccuracyListener accuracyListener) {
		this.accuracyListener = accuracyListener;
	}

	public void start() {
		// The display rotation is read only here, so turning the screen while registered keeps the
		// earlier mapping until start runs again.
		switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; break;
			case Surface.ROTATION_180: axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; break;
			case Surface.ROTATION_270: axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; break;
			default: axisX = SensorManager.AXIS_X; axisY = SensorManager.AXIS_Y;
		}
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// The older sensors are used when the device has no rotation vector sensor or the
		// preference asks for them.
		if (rotationVector != null && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("camera_use_legacy_sensor", false)) {
			sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
		}
		else {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		// Clearing the flags makes the first readings after a restart be taken as they are rather
		// than blended with values from before the pause.
		hasGravity = hasGeomagnetic = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				// The rotation vector yields the matrix directly, without smoothing.
				SensorManager.getRotationMatrixFromVector(rotation, event.values);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				hasGravity = smooth(gravity, event.values, hasGravity);
				// The matrix needs both vectors: until the magnetometer has reported, or when no
				// matrix can be built, the event ends here and the view is not updated.
				if (!hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				hasGeomagnetic = smooth(geomagnetic, event.values, hasGeomagnetic);
				if (!hasGravity || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
				break;
			default:
				return;
		}
		SensorManager.remapCoordinateSystem(rotation, axisX, axisY, remapped);
		arView.setRotationMatrix(remapped);
	}

	private static boolean smooth(float[] kept, float[] values, boolean started) {
		// The first reading (started false) is copied as is, later ones are blended; returning
		// true marks the caller's flag as started.
		for (int i = 0; i < 3; i++) kept[i] = started ? kept[i] + SMOOTHING * (values[i] - kept[i]) : values[i];
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (accuracyListener != null) accuracyListener.onAccuracyChanged(sensor, accuracy);
	}
}
