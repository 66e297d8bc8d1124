package com.dorrevan.proprietary.astronomy.provider;

/** The SunPositionProvider's place with the altitude given relative to a threshold altitude. */
public class SunAltitudeProvider extends SunPositionProvider {
    private final double altitudeDeg;

    public SunAltitudeProvider(double altitudeDeg) {
        this.altitudeDeg = altitudeDeg;
    }

    @Override
    public double[] getPosition(double jd, double latDeg, double lonWestDeg) {
        double[] pos = super.getPosition(jd, latDeg, lonWestDeg);
        pos[1] -= altitudeDeg;
        return pos;
    }
}
