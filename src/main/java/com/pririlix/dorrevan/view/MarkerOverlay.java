/*
 * Draws one shared drawable centred on each stored geographic point, projecting every point to
 * pixels on each draw so markers follow pans and zooms. Subclasses fill the list; hide and show
 * toggle drawing but keep the points.
 */
package com.pririlix.dorrevan.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;

/** A marker centred on each of its points, drawn while shown. */
abstract class MarkerOverlay extends Overlay {

	private final Drawable marker;
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private final Point point = new Point();
	private boolean shown = true;

	MarkerOverlay(Drawable marker) {
		this.marker = marker;
	}

	void add(GeoPoint geoPoint) {
		points.add(geoPoint);
	}

	public void clear() {
		points.clear();
	}

	public void show() {
		shown = true;
	}

	public void hide() {
		shown = false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipping the shadow pass draws each marker once per frame.
		if (shadow || !shown) {
			return;
		}
		// Half sizes centre the image: a 32x48 drawable extends 16 px sideways and 24 px up and
		// down from the point.
		int w = marker.getIntrinsicWidth() / 2, h = marker.getIntrinsicHeight() / 2;
		for (GeoPoint geoPoint : points) {
			mapView.getProjection().toPixels(geoPoint, point);
			marker.setBounds(point.x - w, point.y - h, point.x + w, point.y + h);
			marker.draw(canvas);
		}
	}
}
