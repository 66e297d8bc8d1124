// Stand-in for Google Maps Android API v2 (Play services, not served here): CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change made by CameraUpdateFactory: a whole position, or a new target, or a zoom step. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, LatLng target, float zoomBy) {
        this.position = position;
        this.target = target;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target != null ? target : current.target, current.zoom + zoomBy, current.tilt, current.bearing);
    }
}
