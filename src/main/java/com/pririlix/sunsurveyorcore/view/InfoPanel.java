package com.pririlix.sunsurveyorcore.view;

import android.app.Activity;
import android.content.Context;

import com.pririlix.dorrevan.DetailsController;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.event.DataEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The event hub of an older screen: its views (CompassListeners) get every DataEvent, a location
 * that a view picks (the map's centre) moves the controller's place, and the device's heading
 * goes to the controller's compass.
 */
public class InfoPanel {

	private final DetailsController controller;
	private final List<CompassListener> listeners = new ArrayList<CompassListener>();

	/** The context and activity are the screen's; the panel needs only its controller. */
	public InfoPanel(DetailsController controller, Context context, Activity activity) {
		this.controller = controller;
	}

	public void addListener(CompassListener listener) {
		listeners.add(listener);
		listener.setListener(this);
	}

	/** Every listener gets the event; a location sent by a view (origin other than 0) then moves the controller. */
	public void dispatchEvent(DataEvent event) {
		for (CompassListener listener : new ArrayList<CompassListener>(listeners)) {
			listener.onEvent(event);
		}
		if (event.type == 0 && event.origin != 0) {
			controller.setLocation(event.location, event.origin);
		}
	}

	/** The listeners note where they stand, before the screen pauses. */
	public void markLocationSnapshot() {
		for (CompassListener listener : listeners) {
			listener.markLocationSnapshot();
		}
	}

	public void release() {
		for (CompassListener listener : listeners) {
			listener.onDetach();
		}
		listeners.clear();
	}

	/** The device's azimuth and pitch, in degrees. */
	public void setOrientation(float azimuth, float pitch) {
		CompassView compass = controller.getCompassView();
		if (compass != null) {
			compass.getDelegate().setAzimuth(azimuth);
			compass.getDelegate().setPitch(pitch);
		}
	}

	public void setAccuracy(int accuracy) {
		CompassView compass = controller.getCompassView();
		if (compass != null) {
			compass.getDelegate().setAccuracy(accuracy);
		}
	}
}
