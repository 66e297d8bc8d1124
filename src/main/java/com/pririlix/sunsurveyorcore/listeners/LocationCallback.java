package com.pririlix.sunsurveyorcore.listeners;

import android.location.Location;

/**
 * Receives the fix a location listener was asked for, on the main thread.
 */
public interface LocationCallback {
    void onLocationUpdate(Location location);
}
