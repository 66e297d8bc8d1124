package com.pririlix.sunsurveyorcore.model;

import android.graphics.Rect;
import android.location.Location;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

import java.util.Date;

/** Drawing aids shared by the map overlays: the moon-phase sprite cell and the hour labels. */
public final class AstroModel {
    public static final String[] hourLabels24;
    public static final String[] hourLabels12;

    static {
        //Create hour labels.
        hourLabels12 = new String[25];
        // 25 entries so that hour 24 is a valid index as well as 0. Any dot.hour outside 0..24
        // throws ArrayIndexOutOfBoundsException at draw time. Examples: 13 gives " 1p" and " 13h",
        // while 0 and 24 both give " 12a". The leading space keeps the text off the dot.
        hourLabels24 = new String[25];
        for (int i = 0; i < 25; i++) {
            hourLabels24[i] = " " + i + "h";
            
            if (i == 0 || i == 24) {
                hourLabels12[i] = " 12a";
            }
            else if (i < 12) {
                hourLabels12[i] = " " + i + "a";
            }
            else if (i == 12) {
                hourLabels12[i] = " 12p";
            }
            else {
                hourLabels12[i] = " " + (i-12) + "p";
            }
        }
    }

    private AstroModel() {
    }

    /** The moon_phases sprite cell for the moon's phase at the date (the phase is the same everywhere). */
    public static void computeSourceRect(Date date, Location observer, Rect out) {
        double jd = AstronomyUtil.millisToJulianDate(date.getTime());
        RiseSetEvent.getPhaseRect(MoonUtil.getIllumination(jd),
                MoonUtil.isWaxing(jd) ? LunarPhaseTrend.Waxing : LunarPhaseTrend.Waning, out);
    }
}
