// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// Autocomplete. Its search screen is the stand-in AutocompleteActivity; a result intent carries
// the status and the place's fields as extras, which the two readers below take back.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String FIELDS = "fields";
    private static final String STATUS_CODE = "status_code";
    private static final String STATUS_MESSAGE = "status_message";

    private Autocomplete() {
    }

    static Intent statusIntent(int code, String message) {
        return new Intent().putExtra(STATUS_CODE, code).putExtra(STATUS_MESSAGE, message);
    }

    /** The place a search result carries, with the fields the search was asked for. */
    public static Place getPlaceFromIntent(final Intent intent) {
        return new Place() {
            @Override
            public String getName() {
                return intent.getStringExtra(Place.Field.NAME.name());
            }

            @Override
            public LatLng getLatLng() {
                double[] latLng = intent.getDoubleArrayExtra(Place.Field.LAT_LNG.name());
                return latLng == null ? null : new LatLng(latLng[0], latLng[1]);
            }

            @Override
            public String getAddress() {
                return intent.getStringExtra(Place.Field.ADDRESS.name());
            }
        };
    }

    /** The status a search result carries: success, cancelled, or the error and why. */
    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getIntExtra(STATUS_CODE, 0), intent.getStringExtra(STATUS_MESSAGE));
    }

    public static class IntentBuilder {
        private final ArrayList<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = new ArrayList<>(fields);
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class).putExtra(FIELDS, fields);
        }
    }
}
