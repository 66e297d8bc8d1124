/*
 * Marks each saved survey location, converting its decimal degrees to the integer microdegrees
 * GeoPoint takes.
 */
package com.pririlix.dorrevan.view;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.pririlix.sunsurveyorcore.storage.SurveyItem;

/** The saved locations. */
public class SurveyPointsOverlay extends MarkerOverlay {

	public SurveyPointsOverlay(Drawable marker, CustomMapView map) {
		super(marker);
	}

	public void addItem(SurveyItem item) {
		// For example, 51.5074 becomes 51507400.
		add(new GeoPoint((int) Math.round(item.latitude * 1E6), (int) Math.round(item.longitude * 1E6)));
	}
}
