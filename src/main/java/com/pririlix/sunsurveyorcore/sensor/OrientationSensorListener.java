package com.pririlix.sunsurveyorcore.sensor;

import android.hardware.SensorEvent;

import com.pririlix.sunsurveyorcore.view.InfoPanel;

/** Reads the orientation sensor (TYPE_ORIENTATION), which gives azimuth and pitch directly. */
public class OrientationSensorListener extends CompassSensorListener {

	public OrientationSensorListener(InfoPanel panel) {
		super(panel);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		panel.setOrientation(event.values[0], event.values[1]);
	}
}
