// Stand-in for the Google Maps v1 add-on (com.google.android.maps, no longer served): MapController.
package com.google.android.maps;

import android.graphics.Point;

/** Moves and zooms a MapView; animations take effect at once. */
public final class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
        map.invalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Returns the zoom level now set, within 1 and the map's highest. */
    public int setZoom(int level) {
        map.zoom = Math.max(1, Math.min(map.getMaxZoomLevel(), level));
        map.invalidate();
        return map.zoom;
    }

    public boolean zoomIn() {
        int before = map.zoom;
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = map.zoom;
        return setZoom(before - 1) != before;
    }

    /** Zooms in one level keeping the place under pixel (x, y) where it is. */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = map.getProjection().fromPixels(x, y);
        if (!zoomIn()) {
            return false;
        }
        Point moved = map.getProjection().toPixels(fixed, null);
        setCenter(map.getProjection().fromPixels(map.getWidth() / 2 + moved.x - x, map.getHeight() / 2 + moved.y - y));
        return true;
    }
}
