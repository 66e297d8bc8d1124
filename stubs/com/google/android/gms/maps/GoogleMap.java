// Stand-in for Google Maps Android API v2 (Play services, not served here): GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map without tiles: a background in the map type's tone with the polylines drawn as
 * lines and the markers as dots (title and snippet above the one whose info window shows).
 * Camera changes take effect at once; their callbacks and the camera-idle listener follow on the
 * main thread, as the real map calls them when a move ends. One finger pans the map; a tap on a
 * marker goes to the marker-click listener, or, without one, centres the marker and shows its
 * info window.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    // The steepest tilt the real map allows.
    private static final float MAX_TILT = 67.5f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Rect padding = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private float lastX;
    private float lastY;
    private boolean dragging;

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return touch(event);
            }
        };
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    // No tiles, so there is no my-location layer, indoor, building or traffic data to show.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /** The camera target sits at the centre of the view less this padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        view.invalidate();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /**
     * Always 21 here, whatever the target and map type; the real map reports the highest zoom that
     * the current map type offers at the current camera position.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, (view.getWidth() + padding.left - padding.right) / 2.0,
                (view.getHeight() + padding.top - padding.bottom) / 2.0, density, view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The durationMs argument is ignored here, while the real map animates the camera over that
     * many milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)),
                Math.max(0, Math.min(MAX_TILT, next.tilt)), next.bearing);
        view.invalidate();
        handler.post(() -> {
            // Only onFinish is ever called here, even when a later camera change or a drag follows
            // at once; the real map calls onCancel when an animation is interrupted.
            if (callback != null) {
                callback.onFinish();
            }
            cameraIdle();
        });
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    break;
                }
                dragging = true;
                Projection projection = getProjection();
                Point center = projection.toScreenLocation(camera.target);
                LatLng target = projection.fromScreenLocation(new Point(Math.round(center.x - dx), Math.round(center.y - dy)));
                camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
                lastX = event.getX();
                lastY = event.getY();
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    handler.post(this::cameraIdle);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.hypot(point.x - x, point.y - y) < 24 * density) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        // A tap on the map itself closes the info window.
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? 0xff3b4a3a : 0xffe8e4da);
        Projection projection = getProjection();
        for (Polyline polyline : polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            Point from = null;
            for (LatLng point : polyline.getPoints()) {
                Point to = projection.toScreenLocation(point);
                if (from != null) {
                    canvas.drawLine(from.x, from.y, to.x, to.y, paint);
                }
                from = to;
            }
        }
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            paint.setColor(0xffd23c2c);
            canvas.drawCircle(point.x, point.y, 8 * density, paint);
            if (marker.isInfoWindowShown()) {
                paint.setColor(0xff202020);
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), point.x, point.y - 30 * density, paint);
                }
                if (marker.getSnippet() != null) {
                    canvas.drawText(marker.getSnippet(), point.x, point.y - 14 * density, paint);
                }
            }
        }
    }
}
