// Stand-in for Google Maps Android API v2 (Play services, not served here): UiSettings.
package com.google.android.gms.maps;

/**
 * The map's gesture and control switches. The stand-in map has no controls and offers only
 * one-finger panning and marker taps, so these switches change nothing.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
