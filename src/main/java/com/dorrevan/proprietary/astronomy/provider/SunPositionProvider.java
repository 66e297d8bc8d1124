/*
 * Turns the sun's equatorial place for the date into azimuth and altitude for the observer.
 */
package com.dorrevan.proprietary.astronomy.provider;

import com.dorrevan.astronomy.AstronomyUtil;

/** The sun's centre, geometric altitude. */
public class SunPositionProvider implements PositionProvider {
    @Override
    public double[] getPosition(double jd, double latDeg, double lonWestDeg) {
        double[] sun = AstronomyUtil.sunPosition(jd);
        // horizontal takes an east-positive longitude, so the west-positive argument is negated.
        return AstronomyUtil.horizontal(jd, latDeg, -lonWestDeg, sun[0], sun[1]);
    }
}
