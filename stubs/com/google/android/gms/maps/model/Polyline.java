// Stand-in for Google Maps Android API v2 (Play services, not served here): Polyline.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/** A line on the stand-in map; every change redraws the map view. */
public final class Polyline {
    private final List<Polyline> layer;
    private final View mapView;
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline, which keeps its lines in layer and draws them in mapView. */
    public Polyline(PolylineOptions options, List<Polyline> layer, View mapView) {
        this.options = options;
        this.layer = layer;
        this.mapView = mapView;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public void remove() {
        layer.remove(this);
        mapView.invalidate();
    }
}
