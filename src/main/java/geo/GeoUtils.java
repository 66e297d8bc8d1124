package geo;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

/**
 * Comparisons of map positions and distances measured on the map's projection.
 */
public final class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371008.8;
    /** About a metre: closer positions count as the same spot. */
    private static final double SAME_DEGREES = 0.00001;
    /** About five metres, the camera's settle step. */
    private static final double NEARBY_DEGREES = 0.00005;

    private GeoUtils() {
    }

    /** The location as a Maps v1 point, in millionths of a degree. */
    public static GeoPoint toGeoPoint(Location location) {
        return new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
    }

    /** False when either is null. */
    public static boolean isSameLocation(Location a, Location b) {
        return a != null && b != null && isWithin(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), SAME_DEGREES);
    }

    /** False when either is null. */
    public static boolean isSamePosition(LatLng a, LatLng b) {
        return a != null && b != null && isWithin(a.latitude, a.longitude, b.latitude, b.longitude, SAME_DEGREES);
    }

    public static boolean isWithin(double lat1, double lon1, double lat2, double lon2, double toleranceDegrees) {
        return Math.abs(lat1 - lat2) <= toleranceDegrees && Math.abs(lon1 - lon2) <= toleranceDegrees;
    }

    public static boolean isNearby(double lat1, double lon1, double lat2, double lon2) {
        return isWithin(lat1, lon1, lat2, lon2, NEARBY_DEGREES);
    }

    /** Ground distance from the top to the bottom of a view of that size, along its middle. */
    public static double getVerticalSpanMeters(Projection projection, int width, int height) {
        return distance(projection, new Point(width / 2, 0), new Point(width / 2, height));
    }

    /** Ground distance from the left to the right edge of a view of that size, along its middle. */
    public static double getHorizontalSpanMeters(Projection projection, int width, int height) {
        return distance(projection, new Point(0, height / 2), new Point(width, height / 2));
    }

    private static double distance(Projection projection, Point from, Point to) {
        LatLng a = projection.fromScreenLocation(from);
        LatLng b = projection.fromScreenLocation(to);
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    /** The point that lies the distance away along the bearing (degrees from true north). */
    public static LatLng destination(LatLng from, double bearingDegrees, double meters) {
        double d = meters / EARTH_RADIUS_METERS;
        double bearing = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
        double lon2 = Math.toRadians(from.longitude) + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }
}
