// Stand-in for the Google Maps v1 add-on (com.google.android.maps, no longer served): MapView.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map without tiles: a background (darker in satellite mode) with the overlays drawn over
 * it in list order. One finger drags the map; zoom goes through the MapController. No built-in
 * zoom controls; the API key is not needed.
 */
public class MapView extends View {
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite;
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? 0xff3b4a3a : 0xffe8e4da);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            center = projection.fromPixels(Math.round(getWidth() / 2f - event.getX() + lastX), Math.round(getHeight() / 2f - event.getY() + lastY));
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
