package com.pririlix.sunsurveyorcore.listeners;

/**
 * Device orientation from the sensors, on the main thread.
 */
public interface OrientationListener {
    /** {magnetic azimuth, pitch, roll} in degrees; the azimuth in [0, 360). */
    void onOrientationChanged(float[] orientation);
}
