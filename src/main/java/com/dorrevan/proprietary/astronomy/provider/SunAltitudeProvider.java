/*
 * Gives the sun's geometric altitude less a threshold, which is zero at that altitude.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class SunAltitudeProvider extends AltitudeProvider {
    public SunAltitudeProvider(double altitudeDeg) {
        super(new SunPositionProvider(), altitudeDeg);
    }
}
