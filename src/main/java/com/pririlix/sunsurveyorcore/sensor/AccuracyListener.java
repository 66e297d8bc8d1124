package com.pririlix.sunsurveyorcore.sensor;

import android.hardware.Sensor;

/** Told when a sensor reports a new accuracy (SensorManager.SENSOR_STATUS_*). */
public interface AccuracyListener {

	void onAccuracyChanged(Sensor sensor, int accuracy);
}
