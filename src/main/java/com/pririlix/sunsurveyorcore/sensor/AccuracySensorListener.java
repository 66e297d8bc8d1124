/*
 * Forwards sensor accuracy reports to an optional AccuracyListener and ignores the readings
 * themselves, which subclasses handle by overriding onSensorChanged.
 */
package com.pririlix.sunsurveyorcore.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** A sensor listener that hands the sensors' accuracy reports on to its AccuracyListener. */
public class AccuracySensorListener implements SensorEventListener {

	private AccuracyListener accuracyListener;

	public void setAccuracyListener(AccuracyListener accuracyListener) {
		this.accuracyListener = accuracyListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// With no listener set, the report is dropped.
		if (accuracyListener != null) {
			accuracyListener.onAccuracyChanged(sensor, accuracy);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}
}
