/*
 * Gives the galactic centre's altitude less a threshold, so searches find when it crosses that
 * altitude.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class MilkyWayCenterAltitudeProvider extends AltitudeProvider {
    public MilkyWayCenterAltitudeProvider(double altitudeDeg) {
        super(new MilkyWayCenterPositionProvider(), altitudeDeg);
    }
}
