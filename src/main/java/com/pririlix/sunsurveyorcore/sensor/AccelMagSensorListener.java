/*
 * Derives the device's azimuth and pitch from the latest accelerometer and magnetometer readings
 * and hands them to the inherited panel. Each event replaces one of the two stored vectors, and
 * the panel is updated only once both exist and a rotation matrix can be built from them;
 * initialize clears both so readings from an earlier registration are not paired with new ones.
 */
package com.pririlix.sunsurveyorcore.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.pririlix.sunsurveyorcore.view.InfoPanel;

/** Computes azimuth and pitch from the accelerometer and the magnetometer together. */
public class AccelMagSensorListener extends CompassSensorListener {

	private float[] gravity;
	private float[] geomagnetic;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];

	public AccelMagSensorListener(InfoPanel panel) {
		super(panel);
	}

	@Override
	public void initialize() {
		gravity = null;
		geomagnetic = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied so the stored reading stays apart from the event's own array.
			gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
		}
		// getRotationMatrix returns false when the two vectors give no usable matrix (for example
		// in free fall), and then the panel keeps its last value.
		if (gravity != null && geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotation, orientation);
			// The azimuth comes in radians from -π to π and is shifted into 0..360 degrees, so
			// -90° becomes 270°; the pitch stays signed.
			panel.setOrientation(((float) Math.toDegrees(orientation[0]) + 360) % 360, (float) Math.toDegrees(orientation[1]));
		}
	}
}
