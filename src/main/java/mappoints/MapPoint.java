package mappoints;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point of the map overlays: where it lies on the ground and, once projected, on the screen.
 */
public class MapPoint {
    public LatLng location;
    public Point screenPoint = new Point();
    /** False when the event it stands for does not happen, or the body is below the horizon. */
    public boolean visible;
    /** The hour (0..24) of a path point, or the place (0..72) of a Milky Way point along the band. */
    public int index;

    MapPoint(LatLng location, boolean visible, int index) {
        this.location = location;
        this.visible = visible;
        this.index = index;
    }
}
