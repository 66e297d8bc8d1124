// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// Place: what a search result carries (see widget.Autocomplete.getPlaceFromIntent).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {
    /** The data a search asks the place for. */
    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS
    }

    public abstract String getName();

    public abstract LatLng getLatLng();

    public abstract String getAddress();
}
