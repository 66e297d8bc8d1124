package com.pririlix.dorrevan.mapv2.model;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** One point of the event overlay: where it lies on the ground and, once projected, on the screen. */
public class EventPoint {
	public LatLng latLng;
	public Point screenPoint = new Point();
	/** False when the event does not happen that day, or the body is below the horizon. */
	public boolean visible;
	/** The hour of day (0..24) of a path point. */
	public int hour;
}
