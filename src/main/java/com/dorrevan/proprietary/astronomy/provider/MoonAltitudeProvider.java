/*
 * Gives the moon's parallax-corrected altitude less a threshold, which is zero where the moon
 * crosses that altitude.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class MoonAltitudeProvider extends AltitudeProvider {
    public MoonAltitudeProvider(double altitudeDeg) {
        super(new MoonPositionProvider(), altitudeDeg);
    }
}
