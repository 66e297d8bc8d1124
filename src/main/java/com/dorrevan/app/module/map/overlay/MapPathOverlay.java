package com.dorrevan.app.module.map.overlay;

import android.location.Location;

import com.dorrevan.app.module.map.MapTargetState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import geo.GeoUtils;

/**
 * The line of sight from the observer through the target while a lock holds one. Once settled it
 * runs on past a near target to the overlay radius.
 */
public class MapPathOverlay {
    private static final int PATH_COLOR = 0xffff3030;
    private static final float PATH_WIDTH = 5f;

    private Polyline line;
    private double radius;

    public void setRadius(double meters) {
        radius = meters;
    }

    /** Draws the line for the state, or removes it; a dragging update (settled false) ends at the target. */
    public void update(GoogleMap map, MapTargetState state, boolean settled) {
        if (line != null) {
            line.remove();
            line = null;
        }
        if (map == null || !(state.isLocationLocked() || state.isTargetLocked()) || !state.hasObserverLocation() || !state.hasTargetLocation()) {
            return;
        }
        LatLng observer = state.getObserverLocation();
        LatLng target = state.getTargetLocation();
        PolylineOptions options = new PolylineOptions().add(observer, target).color(PATH_COLOR).width(PATH_WIDTH);
        float[] results = new float[2];
        Location.distanceBetween(observer.latitude, observer.longitude, target.latitude, target.longitude, results);
        if (settled && results[0] > 0 && results[0] < radius) {
            options.add(GeoUtils.destination(observer, results[1], radius));
        }
        line = map.addPolyline(options);
    }
}
