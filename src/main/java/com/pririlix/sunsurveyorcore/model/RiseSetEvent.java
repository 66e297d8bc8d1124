/*
 * Builds the entries of a rise/set table and picks moon-phase sprite cells. The factory at asks
 * the sun or moon position provider for the body's azimuth and altitude at an instant, then
 * derives the magnetic azimuth and the shadow ratio from them, and for the moon adds the
 * illumination, the waxing or waning trend and the named phase from the elongation. Apart from the
 * public absent flag, the fields have no setters, so an entry keeps what its factory gave it.
 * getPhaseRect stands apart from the entries: it maps an illuminated fraction and a trend onto one
 * 100 by 100 cell of a sprite sheet laid out in a 500 by 500 grid.
 */
package com.pririlix.sunsurveyorcore.model;

import android.graphics.Rect;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.MoonPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;

/**
 * One entry of a rise/set table: an event or a time mark, with the body's place at that instant.
 * An event that does not happen in the table's day is kept with {@code absent} set.
 */
public class RiseSetEvent {
    /**
     * Set only by absent(); such an entry keeps the default time, altitude and azimuths of zero,
     * so readers check this first, as CompassDelegate does when it turns an absent rise or set
     * into NaN.
     */
    public boolean absent;

    private final EventType type;
    private long time;
    private float altitude;
    private float trueAzimuth;
    private float magneticAzimuth;
    private double shadowRatio;
    private float illumination;
    /**
     * Trend and phase stay null for sun entries, because only the moon branch of at sets them;
     * BodyInfo.of relies on a non-null trend to tell a moon entry.
     */
    private LunarPhaseTrend trend;
    private MoonPhase phase;

    private RiseSetEvent(EventType type) {
        this.type = type;
    }

    static RiseSetEvent absent(EventType type) {
        RiseSetEvent event = new RiseSetEvent(type);
        event.absent = true;
        return event;
    }

    /** The sun's or the moon's place at the given instant; azimuths less the magnetic declination. */
    static RiseSetEvent at(EventType type, long time, boolean moon, double latDeg, double lonDeg, float declination) {
        RiseSetEvent event = new RiseSetEvent(type);
        double jd = AstronomyUtil.millisToJulianDate(time);
        // The longitude is passed negated, as every call to these providers in the document does;
        // pos[0] is the azimuth and pos[1] the altitude, both in degrees.
        double[] pos = (moon ? new MoonPositionProvider() : new SunPositionProvider()).getPosition(jd, latDeg, -lonDeg);
        event.time = time;
        event.trueAzimuth = (float) pos[0];
        // For example, a true azimuth of 100 with a declination of 12 gives a magnetic azimuth of
        // 88; normalizeDegrees wraps the results that fall below zero.
        event.magneticAzimuth = (float) AstronomyUtil.normalizeDegrees(pos[0] - declination);
        event.altitude = (float) pos[1];
        // The shadow ratio is the cotangent of the altitude: 45 degrees gives 1.0 and 30 degrees
        // about 1.73. At or below the horizon it is infinite, which also keeps a zero tangent out
        // of the division.
        event.shadowRatio = pos[1] > 0 ? 1.0 / Math.tan(Math.toRadians(pos[1])) : Double.POSITIVE_INFINITY;
        if (moon) {
            double elongation = MoonUtil.getElongation(jd);
            event.illumination = (float) MoonUtil.getIllumination(jd);
            // Elongations under 180 degrees count as waxing, and 180 degrees or more as waning.
            event.trend = elongation < 180.0 ? LunarPhaseTrend.Waxing : LunarPhaseTrend.Waning;
            // For example, an elongation of 100 gives (100 + 22.5) / 45 = 2.72, which floors to
            // index 2, PhaseFirstQuarter.
            event.phase = MoonPhase.fromElongation(elongation);
        }
        return event;
    }

    public EventType getType() {
        return type;
    }

    /** Instant of the event, epoch milliseconds. */
    public long getTime() {
        return time;
    }

    /** Geometric altitude of the centre in degrees (the moon's as seen from the observer). */
    public float getAltitude() {
        return altitude;
    }

    public float getTrueAzimuth() {
        return trueAzimuth;
    }

    public float getMagneticAzimuth() {
        return magneticAzimuth;
    }

    /** Shadow length per unit of height; infinite while the body is not above the horizon. */
    public double getShadowRatio() {
        return shadowRatio;
    }

    /** Illuminated fraction of the moon, 0 to 1. */
    public float getIllumination() {
        return illumination;
    }

    public LunarPhaseTrend getTrend() {
        return trend;
    }

    public MoonPhase getPhase() {
        return phase;
    }

    /**
     * Find the absolute matrix coordinate for the image
     * 
     * @param illumination
     * @param phaseTrend
     * @param rect
     */
    public static void getPhaseRect(double illumination, LunarPhaseTrend phaseTrend,
            Rect rect) {
        // Turns the fraction into a whole percent, so 0.5 becomes 50; each band below then covers
        // about eight or nine percent.
        int tableRow = (int) Math.round(100f * illumination);

        // Under 4 percent there is a single cell whatever the trend. From here on, waning cells
        // run left to right along the top rows of the sheet, and waxing cells run right to left
        // from its bottom row upward.
        if (tableRow < 4) {
            rect.bottom = 500;
            rect.top = 400;
            rect.left = 300;
            rect.right = 400;
        } else if (tableRow < 13) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 100;
                rect.top = 0;
                rect.left = 0;
                rect.right = 100;
            } else {
                rect.bottom = 500;
                rect.top = 400;
                rect.left = 200;
                rect.right = 300;
            }
        } else if (tableRow < 22) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 100;
                rect.top = 0;
                rect.left = 100;
                rect.right = 200;
            } else {
                rect.bottom = 500;
                rect.top = 400;
                rect.left = 100;
                rect.right = 200;
            }
        } else if (tableRow < 30) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 100;
                rect.top = 0;
                rect.left = 200;
                rect.right = 300;
            } else {
                rect.bottom = 500;
                rect.top = 400;
                rect.left = 0;
                rect.right = 100;
            }
        } else if (tableRow < 38) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 100;
                rect.top = 0;
                rect.left = 300;
                rect.right = 400;
            } else {
                rect.bottom = 400;
                rect.top = 300;
                rect.left = 400;
                rect.right = 500;
            }
        } else if (tableRow < 47) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 100;
                rect.top = 0;
                rect.left = 400;
                rect.right = 500;
            } else {
                rect.bottom = 400;
                rect.top = 300;
                rect.left = 300;
                rect.right = 400;
            }
        } else if (tableRow < 55) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 200;
                rect.top = 100;
                rect.left = 0;
                rect.right = 100;
            } else {
                rect.bottom = 400;
                rect.top = 300;
                rect.left = 200;
                rect.right = 300;
            }
        } else if (tableRow < 63) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 200;
                rect.top = 100;
                rect.left = 100;
                rect.right = 200;
            } else {
                rect.bottom = 400;
                rect.top = 300;
                rect.left = 100;
                rect.right = 200;
            }
        } else if (tableRow < 71) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 200;
                rect.top = 100;
                rect.left = 200;
                rect.right = 300;
            } else {
                rect.bottom = 400;
                rect.top = 300;
                rect.left = 0;
                rect.right = 100;
            }
        } else if (tableRow < 79) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 200;
                rect.top = 100;
                rect.left = 300;
                rect.right = 400;
            } else {
                rect.bottom = 300;
                rect.top = 200;
                rect.left = 400;
                rect.right = 500;
            }
        } else if (tableRow < 86) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 200;
                rect.top = 100;
                rect.left = 400;
                rect.right = 500;
            } else {
                rect.bottom = 300;
                rect.top = 200;
                rect.left = 300;
                rect.right = 400;
            }
        } else if (tableRow < 94) {
            if (phaseTrend == LunarPhaseTrend.Waning) {
                rect.bottom = 300;
                rect.top = 200;
                rect.left = 0;
                rect.right = 100;
            } else {
                rect.bottom = 300;
                rect.top = 200;
                rect.left = 200;
                rect.right = 300;
            }
        } else {
            rect.bottom = 300;
            rect.top = 200;
            rect.left = 100;
            rect.right = 200;
        }
    }
}
