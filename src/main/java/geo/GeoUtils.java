package geo;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

/**
 * Comparing places and measuring the ground a map shows.
 */
public class GeoUtils {
    /** About 0.1 m: positions closer than this are the same. */
    private static final double SAME_DEGREES = 0.000001;
    /** About 1 m. */
    private static final double NEARBY_DEGREES = 0.00001;

    public static boolean isWithin(double latitude1, double longitude1, double latitude2, double longitude2, double toleranceDegrees) {
        return Math.abs(latitude1 - latitude2) <= toleranceDegrees && Math.abs(longitude1 - longitude2) <= toleranceDegrees;
    }

    public static boolean isNearby(double latitude1, double longitude1, double latitude2, double longitude2) {
        return isWithin(latitude1, longitude1, latitude2, longitude2, NEARBY_DEGREES);
    }

    /**
     * False when either is null.
     */
    public static boolean isSameLocation(Location location1, Location location2) {
        return location1 != null && location2 != null
                && isWithin(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude(), SAME_DEGREES);
    }

    /**
     * False when either is null.
     */
    public static boolean isSamePosition(LatLng position1, LatLng position2) {
        return position1 != null && position2 != null
                && isWithin(position1.latitude, position1.longitude, position2.latitude, position2.longitude, SAME_DEGREES);
    }

    /**
     * Ground distance from the top to the bottom of a map view, through its middle.
     */
    public static double getVerticalSpanMeters(Projection projection, int width, int height) {
        return distance(projection, new Point(width / 2, 0), new Point(width / 2, height));
    }

    /**
     * Ground distance from the left to the right side of a map view, through its middle.
     */
    public static double getHorizontalSpanMeters(Projection projection, int width, int height) {
        return distance(projection, new Point(0, height / 2), new Point(width, height / 2));
    }

    private static double distance(Projection projection, Point from, Point to) {
        LatLng start = projection.fromScreenLocation(from);
        LatLng end = projection.fromScreenLocation(to);
        float[] results = new float[1];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        return results[0];
    }

    /**
     * The point the distance away along the bearing (degrees from true north), on the sphere the
     * map's projection assumes.
     */
    public static LatLng destination(LatLng from, double bearingDegrees, double meters) {
        double d = meters / 6371008.8;
        double bearing = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
        double lon2 = Math.toRadians(from.longitude) + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    public static GeoPoint toGeoPoint(Location location) {
        return new GeoPoint((int) Math.round(location.getLatitude() * 1e6), (int) Math.round(location.getLongitude() * 1e6));
    }
}
