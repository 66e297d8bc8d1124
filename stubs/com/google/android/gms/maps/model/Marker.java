// Stand-in for Google Maps Android API v2 (Play services, not served here): Marker.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * A marker on the stand-in map. At most one marker of a map shows its info window (title and
 * snippet); every change redraws the map view.
 */
public final class Marker {
    private final List<Marker> layer;
    private final View mapView;
    private LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker, which keeps its markers in layer and draws them in mapView. */
    public Marker(MarkerOptions options, List<Marker> layer, View mapView) {
        this.layer = layer;
        this.mapView = mapView;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        layer.remove(this);
        mapView.invalidate();
    }

    public void showInfoWindow() {
        for (Marker marker : layer) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        mapView.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
