package com.dorrevan.astronomy;

/**
 * Time scales and the positions of the sun, the moon and fixed points of the sky, after Meeus,
 * Astronomical Algorithms (2nd ed.): sun ch. 25 (low accuracy), moon ch. 47 (main terms of the
 * ELP-2000/82 series), sidereal time ch. 12, horizontal coordinates ch. 13. Angles are degrees,
 * longitudes east-positive unless a method says otherwise. Dynamical time is taken as UT.
 */
public final class AstronomyUtil {
    private static final double RAD = Math.PI / 180.0;
    private static final double JD_UNIX_EPOCH = 2440587.5;
    private static final double MS_PER_DAY = 86400000.0;

    private AstronomyUtil() {
    }

    public static double normalizeDegrees(double degrees) {
        double d = degrees % 360.0;
        return d < 0 ? d + 360.0 : d;
    }

    public static long julianDateToMillis(double jd) {
        return Math.round((jd - JD_UNIX_EPOCH) * MS_PER_DAY);
    }

    public static double millisToJulianDate(long millis) {
        return millis / MS_PER_DAY + JD_UNIX_EPOCH;
    }

    private static double centuries(double jd) {
        return (jd - 2451545.0) / 36525.0;
    }

    private static double sin(double deg) {
        return Math.sin(deg * RAD);
    }

    private static double cos(double deg) {
        return Math.cos(deg * RAD);
    }

    /** Mean obliquity plus nutation in obliquity (ch. 22, low accuracy). */
    private static double obliquity(double t) {
        return 23.439291 - 0.0130042 * t + 0.00256 * cos(125.04452 - 1934.136261 * t);
    }

    /** {right ascension, declination, apparent ecliptic longitude, distance in km} of the sun. */
    public static double[] sunPosition(double jd) {
        double t = centuries(jd);
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        double e = 0.016708634 - 0.000042037 * t;
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m)
                + (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m);
        double nu = m + c;
        double r = 1.000001018 * (1 - e * e) / (1 + e * cos(nu));
        double lambda = l0 + c - 0.00569 - 0.00478 * sin(125.04 - 1934.136 * t);
        return equatorial(lambda, 0, obliquity(t), r * 149597870.7);
    }

    // Table 47.A: D, M, M', F, longitude (1e-6 deg), distance (1e-3 km)
    private static final int[][] MOON_LR = {
            {0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968}, {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733}, {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0}, {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824}, {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445}, {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403}, {0, 1, -2, 0, -2689, -7003},
            {2, 0, -1, 2, -2602, 0}, {2, -1, -2, 0, 2390, 10056},
            {1, 0, 1, 0, -2348, 6322}, {2, -2, 0, 0, 2236, -9884},
            {0, 1, 2, 0, -2120, 5751}, {0, 2, 0, 0, -2069, 0}};
    // Table 47.B: D, M, M', F, latitude (1e-6 deg)
    private static final int[][] MOON_B = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237}, {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198}, {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211}, {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794}};

    /** {right ascension, declination, apparent ecliptic longitude, distance in km} of the moon. */
    public static double[] moonPosition(double jd) {
        double t = centuries(jd);
        double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
        double lp = 218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841 - t4 / 65194000;
        double d = 297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868 - t4 / 113065000;
        double m = 357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000;
        double mp = 134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699 - t4 / 14712000;
        double f = 93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000 + t4 / 863310000;
        double e = 1 - 0.002516 * t - 0.0000074 * t2;
        double a1 = 119.75 + 131.849 * t, a2 = 53.09 + 479264.290 * t, a3 = 313.45 + 481266.484 * t;
        double sl = 3958 * sin(a1) + 1962 * sin(lp - f) + 318 * sin(a2), sr = 0;
        for (int[] k : MOON_LR) {
            double arg = k[0] * d + k[1] * m + k[2] * mp + k[3] * f;
            double ef = Math.pow(e, Math.abs(k[1]));
            sl += k[4] * ef * sin(arg);
            sr += k[5] * ef * cos(arg);
        }
        double sb = -2235 * sin(lp) + 382 * sin(a3) + 175 * sin(a1 - f) + 175 * sin(a1 + f)
                + 127 * sin(lp - mp) - 115 * sin(lp + mp);
        for (int[] k : MOON_B) {
            sb += k[4] * Math.pow(e, Math.abs(k[1])) * sin(k[0] * d + k[1] * m + k[2] * mp + k[3] * f);
        }
        double omega = 125.04452 - 1934.136261 * t;
        double nutation = (-17.20 * sin(omega) - 1.32 * sin(2 * (280.4665 + 36000.7698 * t))
                - 0.23 * sin(2 * lp) + 0.21 * sin(2 * omega)) / 3600.0;
        return equatorial(lp + sl / 1e6 + nutation, sb / 1e6, obliquity(t), 385000.56 + sr / 1000.0);
    }

    private static double[] equatorial(double lambda, double beta, double eps, double distance) {
        double ra = Math.atan2(sin(lambda) * cos(eps) - Math.tan(beta * RAD) * sin(eps), cos(lambda)) / RAD;
        double dec = Math.asin(sin(beta) * cos(eps) + cos(beta) * sin(eps) * sin(lambda)) / RAD;
        return new double[]{normalizeDegrees(ra), dec, normalizeDegrees(lambda), distance};
    }

    /** J2000 right ascension and declination carried to the equinox of date (ch. 21, low accuracy). */
    public static double[] precess(double ra2000, double dec2000, double jd) {
        double years = (jd - 2451545.0) / 365.25;
        double m = 3.07496 * 15 / 3600.0, n = 20.0431 / 3600.0;
        double ra = ra2000 + years * (m + n * sin(ra2000) * Math.tan(dec2000 * RAD));
        double dec = dec2000 + years * n * cos(ra2000);
        return new double[]{normalizeDegrees(ra), dec};
    }

    /** Greenwich mean sidereal time in degrees (ch. 12). */
    public static double siderealTime(double jd) {
        double t = centuries(jd);
        return normalizeDegrees(280.46061837 + 360.98564736629 * (jd - 2451545.0)
                + 0.000387933 * t * t - t * t * t / 38710000.0);
    }

    /** Local hour angle in degrees, -180 to 180. */
    public static double hourAngle(double jd, double lonEastDeg, double ra) {
        double h = normalizeDegrees(siderealTime(jd) + lonEastDeg - ra);
        return h > 180 ? h - 360 : h;
    }

    /** {azimuth from true north clockwise, geometric altitude} for an object at ra/dec. */
    public static double[] horizontal(double jd, double latDeg, double lonEastDeg, double ra, double dec) {
        double h = hourAngle(jd, lonEastDeg, ra);
        double alt = Math.asin(sin(latDeg) * sin(dec) + cos(latDeg) * cos(dec) * cos(h)) / RAD;
        double az = Math.atan2(sin(h), cos(h) * sin(latDeg) - Math.tan(dec * RAD) * cos(latDeg)) / RAD + 180.0;
        return new double[]{normalizeDegrees(az), alt};
    }
}
