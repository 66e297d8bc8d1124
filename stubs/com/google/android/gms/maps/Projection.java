// Stand-in for Google Maps Android API v2 (Play services, not served here): Projection.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between LatLng and screen pixels for one camera position: Web Mercator with a world
 * 256 dp wide at zoom 0, doubling per zoom level, turned by the bearing around the target and
 * seen in perspective under the tilt (camera one view height above the target).
 */
public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double cosBearing;
    private final double sinBearing;
    private final double cosTilt;
    private final double sinTilt;
    private final double distance;

    Projection(CameraPosition camera, double centerX, double centerY, float density, int viewHeight) {
        this.centerX = centerX;
        this.centerY = centerY;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        targetX = worldX(camera.target);
        targetY = worldY(camera.target);
        cosBearing = Math.cos(Math.toRadians(camera.bearing));
        sinBearing = Math.sin(Math.toRadians(camera.bearing));
        cosTilt = Math.cos(Math.toRadians(camera.tilt));
        sinTilt = Math.sin(Math.toRadians(camera.tilt));
        distance = Math.max(viewHeight, 1);
    }

    private double worldX(LatLng location) {
        return (location.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - targetX;
        // The shorter way round the world.
        dx -= worldSize * Math.round(dx / worldSize);
        double dy = worldY(location) - targetY;
        double x = dx * cosBearing + dy * sinBearing;
        double y = dy * cosBearing - dx * sinBearing;
        double scale = distance / (distance - y * sinTilt);
        return new Point((int) Math.round(centerX + x * scale), (int) Math.round(centerY + y * cosTilt * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centerX;
        double sy = point.y - centerY;
        double y = sy * distance / (distance * cosTilt + sy * sinTilt);
        double x = sx * (distance - y * sinTilt) / distance;
        double wx = targetX + x * cosBearing - y * sinBearing;
        double wy = targetY + x * sinBearing + y * cosBearing;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize)))), wx / worldSize * 360 - 180);
    }
}
