/*
 * Precesses the galactic centre's fixed J2000 coordinates to the date, then turns them into
 * azimuth and altitude for the observer.
 */
package com.dorrevan.proprietary.astronomy.provider;

import com.dorrevan.astronomy.AstronomyUtil;

/** The galactic centre (J2000 RA 266.405, Dec -28.936), geometric altitude. */
public class MilkyWayCenterPositionProvider implements PositionProvider {
    @Override
    public double[] getPosition(double jd, double latDeg, double lonWestDeg) {
        double[] eq = AstronomyUtil.precess(266.405, -28.936, jd);
        // horizontal takes an east-positive longitude, so the west-positive argument is negated.
        return AstronomyUtil.horizontal(jd, latDeg, -lonWestDeg, eq[0], eq[1]);
    }
}
