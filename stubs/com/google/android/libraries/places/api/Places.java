// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// Places. The place search is an outside service and is not rebuilt: see AutocompleteActivity.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Takes the API key; the stand-in has no service to send it to. */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }
}
