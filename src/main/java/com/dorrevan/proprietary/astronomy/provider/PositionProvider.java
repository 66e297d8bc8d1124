package com.dorrevan.proprietary.astronomy.provider;

/**
 * A body's place in the observer's sky. Searches look for the instants where the second value
 * crosses zero: for a position provider that is the horizon, for an altitude provider its
 * threshold altitude.
 */
public interface PositionProvider {
    /**
     * @param jd         Julian date (UT)
     * @param latDeg     latitude, north-positive
     * @param lonWestDeg longitude, west-positive
     * @return {azimuth from true north in degrees, altitude in degrees (less the threshold)}
     */
    double[] getPosition(double jd, double latDeg, double lonWestDeg);
}
