/*
 * Shows at most one marker, the device's latest fix: each setLocation replaces the previous point,
 * null leaves none, and the map redraws.
 */
package com.pririlix.dorrevan.view;

import android.graphics.drawable.Drawable;
import android.location.Location;

import geo.GeoUtils;

/** The device's position. */
public class CurrentPositionOverlay extends MarkerOverlay {

	private final CustomMapView map;

	public CurrentPositionOverlay(Drawable marker, CustomMapView map) {
		super(marker);
		this.map = map;
	}

	public void setLocation(Location location) {
		clear();
		if (location != null) {
			add(GeoUtils.toGeoPoint(location));
		}
		map.postInvalidate();
	}
}
