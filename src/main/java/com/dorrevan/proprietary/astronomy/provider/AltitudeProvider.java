package com.dorrevan.proprietary.astronomy.provider;

/** A body's place with its altitude given relative to a threshold altitude. */
abstract class AltitudeProvider implements PositionProvider {
    private final PositionProvider body;
    private final double altitudeDeg;

    AltitudeProvider(PositionProvider body, double altitudeDeg) {
        this.body = body;
        this.altitudeDeg = altitudeDeg;
    }

    @Override
    public double[] getPosition(double jd, double latDeg, double lonWestDeg) {
        double[] pos = body.getPosition(jd, latDeg, lonWestDeg);
        pos[1] -= altitudeDeg;
        return pos;
    }
}
