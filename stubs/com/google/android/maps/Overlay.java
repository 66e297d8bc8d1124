// Stand-in for the Google Maps v1 add-on (com.google.android.maps, no longer served): Overlay.
package com.google.android.maps;

import android.graphics.Canvas;

/** A layer drawn over a MapView. */
public abstract class Overlay {
    /** The map calls this for each of its overlays in order with shadow true, then again with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
