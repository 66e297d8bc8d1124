package com.dorrevan.proprietary.astronomy.provider;

import com.dorrevan.astronomy.AstronomyUtil;

/** The moon's centre as seen from the observer (geometric altitude corrected for parallax). */
public class MoonPositionProvider implements PositionProvider {
    @Override
    public double[] getPosition(double jd, double latDeg, double lonWestDeg) {
        double[] moon = AstronomyUtil.moonPosition(jd);
        double[] pos = AstronomyUtil.horizontal(jd, latDeg, -lonWestDeg, moon[0], moon[1]);
        pos[1] -= Math.toDegrees(Math.asin(6378.14 / moon[3] * Math.cos(Math.toRadians(pos[1]))));
        return pos;
    }
}
