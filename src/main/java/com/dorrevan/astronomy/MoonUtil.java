package com.dorrevan.astronomy;

/**
 * The moon's phase: illuminated fraction (Meeus ch. 48), waxing or waning, the position angle of
 * the bright limb, and the instants of the principal phases (found on the elongation).
 */
public final class MoonUtil {
    public enum WaxWaneState {
        Waxing, Waning
    }

    private static final double RAD = Math.PI / 180.0;
    private static final double SYNODIC_MONTH = 29.530588861;

    private MoonUtil() {
    }

    /** Apparent elongation of the moon from the sun along the ecliptic, 0 to 360 degrees. */
    public static double getElongation(double jd) {
        return AstronomyUtil.normalizeDegrees(AstronomyUtil.moonPosition(jd)[2] - AstronomyUtil.sunPosition(jd)[2]);
    }

    /** Illuminated fraction of the disc, 0 to 1. */
    public static double getIllumination(double jd) {
        double[] sun = AstronomyUtil.sunPosition(jd), moon = AstronomyUtil.moonPosition(jd);
        double cosPsi = Math.sin(sun[1] * RAD) * Math.sin(moon[1] * RAD)
                + Math.cos(sun[1] * RAD) * Math.cos(moon[1] * RAD) * Math.cos((sun[0] - moon[0]) * RAD);
        double psi = Math.acos(Math.max(-1, Math.min(1, cosPsi)));
        double i = Math.atan2(sun[3] * Math.sin(psi), moon[3] - sun[3] * Math.cos(psi));
        return (1 + Math.cos(i)) / 2;
    }

    public static boolean isWaxing(double jd) {
        return getElongation(jd) < 180.0;
    }

    /**
     * Angle of the bright limb's midpoint measured from the zenith towards the east (left, seen
     * from the observer), degrees: the position angle (48.5) less the parallactic angle (14.1).
     * The longitude is west-positive.
     */
    public static double getBrightLimbAngle(double jd, double latDeg, double lonWestDeg) {
        double[] sun = AstronomyUtil.sunPosition(jd), moon = AstronomyUtil.moonPosition(jd);
        double a0 = sun[0] * RAD, d0 = sun[1] * RAD, a = moon[0] * RAD, d = moon[1] * RAD;
        double chi = Math.atan2(Math.cos(d0) * Math.sin(a0 - a),
                Math.sin(d0) * Math.cos(d) - Math.cos(d0) * Math.sin(d) * Math.cos(a0 - a));
        double h = AstronomyUtil.hourAngle(jd, -lonWestDeg, moon[0]) * RAD, phi = latDeg * RAD;
        double q = Math.atan2(Math.sin(h), Math.tan(phi) * Math.cos(d) - Math.sin(d) * Math.cos(h));
        return AstronomyUtil.normalizeDegrees((chi - q) / RAD);
    }

    /**
     * The first instant after jd at which the elongation reaches quarter * 90 degrees (0 new moon,
     * 1 first quarter, 2 full moon, 3 last quarter).
     */
    public static double nextPhase(double jd, int quarter) {
        double target = quarter * 90.0;
        double ahead = AstronomyUtil.normalizeDegrees(target - getElongation(jd));
        double t = jd + ahead / 360.0 * SYNODIC_MONTH;
        for (int i = 0; i < 6; i++) {
            double diff = AstronomyUtil.normalizeDegrees(getElongation(t) - target + 180.0) - 180.0;
            t -= diff / 12.190749;
        }
        return t <= jd ? nextPhase(jd + 1, quarter) : t;
    }
}
