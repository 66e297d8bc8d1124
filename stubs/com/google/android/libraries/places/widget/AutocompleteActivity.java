// Stand-in for the Places SDK for Android (com.google.android.libraries.places, not served here):
// AutocompleteActivity, the place search screen. The search service is not rebuilt: the screen
// closes at once with RESULT_CANCELED, as when the user backs out of a search.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
