package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.pririlix.sunsurveyorcore.model.RiseSetState;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import settings.SettingsValues;

/**
 * Text for the values the screens and widgets show: clock times and dates (in the Time's own zone,
 * following the device's 12/24-hour setting), angles, percentages, ratios and lengths.
 */
public final class FormatUtil {
    private static java.text.DateFormat timeFormat, dateFormat, listDateFormat;

    private FormatUtil() {
    }

    /** Drops the formatters, so the next text follows changed locale or clock settings. */
    public static synchronized void clearCache() {
        timeFormat = null;
        dateFormat = null;
        listDateFormat = null;
    }

    private static String format(java.text.DateFormat format, Time time) {
        format.setTimeZone(TimeZone.getTimeZone(time.timezone));
        return format.format(new Date(time.toMillis(false)));
    }

    public static synchronized CharSequence formatTime(Context context, Time time) {
        if (timeFormat == null) {
            timeFormat = DateFormat.getTimeFormat(context);
        }
        return format(timeFormat, time);
    }

    public static synchronized CharSequence formatDate(Context context, Time time) {
        if (dateFormat == null) {
            dateFormat = DateFormat.getMediumDateFormat(context);
        }
        return format(dateFormat, time);
    }

    /** Short numeric date for list rows. */
    public static synchronized CharSequence formatListDate(Context context, Time time) {
        if (listDateFormat == null) {
            listDateFormat = DateFormat.getDateFormat(context);
        }
        return format(listDateFormat, time);
    }

    public static CharSequence formatDateTime(Context context, Time time) {
        return formatDate(context, time) + " " + formatTime(context, time);
    }

    private static String number(String pattern, double value) {
        return Double.isInfinite(value) ? "\u221e" : String.format(Locale.getDefault(), pattern, value);
    }

    /** Signed angle with a degree sign, e.g. "-12.3°"; one that rounds to a full turn shows as 0. */
    public static String formatAngle(double degrees) {
        return number("%.1f\u00b0", Math.round(degrees * 10) == 3600 ? 0 : degrees);
    }

    /** Azimuth brought into 0 to 360, e.g. "245.0°". */
    public static String formatAzimuth(double degrees) {
        double d = degrees % 360.0;
        return formatAngle(d < 0 ? d + 360.0 : d);
    }

    /** Size of an angle without its sign (the caller adds the hemisphere), e.g. "40.7144°". */
    public static String formatDegrees(double degrees) {
        return number("%.4f\u00b0", Math.abs(degrees));
    }

    /** Signed decimal degrees of a coordinate, e.g. "-74.00597". */
    public static String formatCoordinate(double degrees) {
        return number("%.5f", degrees);
    }

    /** Offset from UTC in hours, e.g. "UTC-5" or "UTC+5:30". */
    public static String formatUtcOffset(float hours) {
        int minutes = Math.round(Math.abs(hours) * 60);
        return "UTC" + (hours < 0 ? "-" : "+") + minutes / 60 + (minutes % 60 != 0 ? String.format(Locale.US, ":%02d", minutes % 60) : "");
    }

    /** A fraction 0 to 1 as a whole percentage, e.g. "42%". */
    public static String formatIllumination(double fraction) {
        return Math.round(fraction * 100) + "%";
    }

    /** Shadow length per unit of height, "∞" while there is no shadow. */
    public static String formatShadowRatio(double ratio) {
        return number("%.2f", ratio);
    }

    public static String formatMeters(double meters) {
        return number("%.1f m", meters);
    }

    public static String formatFeet(double feet) {
        return number("%.1f ft", feet);
    }

    /** A height in the unit system's unit: metres or feet. */
    public static String formatDistance(double meters, SettingsValues.UnitSystem unitSystem) {
        return unitSystem == SettingsValues.UnitSystem.METRIC ? formatMeters(meters) : formatFeet(meters * 3.2808399);
    }

    /** Metres, or kilometres from one kilometre on. */
    public static String formatMetricDistance(double meters) {
        return meters < 1000 ? number("%.0f m", meters) : number("%.2f km", meters / 1000);
    }

    /** Feet, or miles from one mile on. */
    public static String formatImperialDistance(double feet) {
        return feet < 5280 ? number("%.0f ft", feet) : number("%.2f mi", feet / 5280);
    }

    /** A height above sea level in the unit system, e.g. "1609 m" or "5279 ft". */
    public static String formatElevation(double meters, SettingsValues.UnitSystem units) {
        return formatAltitudeValue(meters, units) + (units == SettingsValues.UnitSystem.IMPERIAL ? " ft" : " m");
    }

    /** The number alone, in whole meters or feet. */
    public static String formatAltitudeValue(double meters, SettingsValues.UnitSystem units) {
        return number("%.0f", units == SettingsValues.UnitSystem.IMPERIAL ? meters / 0.3048 : meters);
    }

    /**
     * Length of daylight from rise to set, e.g. "16h 38m"; a day without rise and set gets its
     * length from the state (24h above, 0h below).
     */
    public static CharSequence formatDayLength(long riseMillis, long setMillis, RiseSetState state) {
        long minutes;
        if (state == RiseSetState.StateAlwaysAbove) {
            minutes = 24 * 60;
        } else if (state == RiseSetState.StateAlwaysBelow) {
            minutes = 0;
        } else if (riseMillis == 0 || setMillis == 0) {
            return "--";
        } else {
            minutes = Math.round((setMillis - riseMillis) / 60000.0);
            minutes = minutes < 0 ? minutes + 24 * 60 : minutes;
        }
        return String.format(Locale.getDefault(), "%dh %02dm", minutes / 60, minutes % 60);
    }
}
