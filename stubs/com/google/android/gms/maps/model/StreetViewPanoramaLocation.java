// Stand-in for Google Maps Android API v2 (Play services, not served here): StreetViewPanoramaLocation.
package com.google.android.gms.maps.model;

/** Where a panorama was taken. */
public class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
