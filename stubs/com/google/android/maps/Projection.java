// Stand-in for the Google Maps v1 add-on (com.google.android.maps, no longer served): Projection.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between GeoPoints and the pixels of a MapView as it stands now: Web Mercator, the map
 * centre in the middle of the view, a world 256 dp wide at zoom 0 that doubles per zoom level.
 */
public final class Projection {
    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    private double worldPixels() {
        return 256 * map.getResources().getDisplayMetrics().density * Math.pow(2, map.zoom);
    }

    // Position east of the antimeridian and south of the top edge, in world widths.
    private static double east(GeoPoint point) {
        return point.getLongitudeE6() / 360E6 + 0.5;
    }

    private static double south(GeoPoint point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.getLatitudeE6() / 1E6))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toPixels(GeoPoint in, Point out) {
        double east = east(in) - east(map.center);
        // The shorter way round the world.
        east -= Math.round(east);
        Point result = out != null ? out : new Point();
        result.set((int) Math.round(map.getWidth() / 2.0 + east * worldPixels()),
                (int) Math.round(map.getHeight() / 2.0 + (south(in) - south(map.center)) * worldPixels()));
        return result;
    }

    public GeoPoint fromPixels(int x, int y) {
        double east = east(map.center) + (x - map.getWidth() / 2.0) / worldPixels();
        double south = south(map.center) + (y - map.getHeight() / 2.0) / worldPixels();
        double longitude = (east * 360 % 360 + 360) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * south))));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }
}
