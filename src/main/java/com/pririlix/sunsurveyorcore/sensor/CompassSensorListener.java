package com.pririlix.sunsurveyorcore.sensor;

import android.hardware.Sensor;

import com.pririlix.sunsurveyorcore.view.InfoPanel;

/** Turns sensor readings into the device's azimuth and pitch (degrees) for an InfoPanel. */
public abstract class CompassSensorListener extends AccuracySensorListener {

	protected final InfoPanel panel;

	protected CompassSensorListener(InfoPanel panel) {
		this.panel = panel;
	}

	/** Forgets the readings taken so far; called before the listener is registered. */
	public void initialize() {
	}

	/** The heading's accuracy (any sensor but the accelerometer) also goes to the panel. */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		super.onAccuracyChanged(sensor, accuracy);
		if (sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			panel.setAccuracy(accuracy);
		}
	}
}
