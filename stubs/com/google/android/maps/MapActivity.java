// Stand-in for the Google Maps v1 add-on (com.google.android.maps, no longer served): MapActivity.
package com.google.android.maps;

import android.app.Activity;

/** The activity a v1 MapView lives in. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
