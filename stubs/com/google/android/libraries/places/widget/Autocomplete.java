// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// Autocomplete. Its search screen is the stand-in AutocompleteActivity, which only cancels.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    private Autocomplete() {
    }

    /** The place a search result carries: none, since the stand-in search never picks one. */
    public static Place getPlaceFromIntent(Intent intent) {
        return null;
    }

    /** The status a search result carries: cancelled (CommonStatusCodes.CANCELED), as the stand-in search always is. */
    public static Status getStatusFromIntent(Intent intent) {
        return new Status(16, "CANCELED");
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
