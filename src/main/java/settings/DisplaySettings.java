package settings;

import android.content.SharedPreferences;

/**
 * Which sun, moon and Milky Way items the map and compass overlays draw. Every getter reads the
 * current preference, so a holder never goes stale. The panes toggle the same keys.
 */
public abstract class DisplaySettings {
    SharedPreferences prefs;

    /**
     * The app's settings, which include these.
     */
    public static DisplaySettings create() {
        return AppSettings.getInstance();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public boolean isSunEnabled() {
        return getBoolean("display_sun_v2", true);
    }

    /**
     * Sunrise and sunset share one key.
     */
    public boolean isSunRiseSetEnabled() {
        return getBoolean("display_sunrise_v2", true);
    }

    public boolean isMoonEnabled() {
        return getBoolean("display_moon_v2", true);
    }

    /**
     * Moonrise and moonset share one key.
     */
    public boolean isMoonRiseSetEnabled() {
        return getBoolean("display_moonrise_v2", true);
    }

    public boolean isMilkyWayEnabled() {
        return getBoolean("display_milky_way", false);
    }

    public boolean isSolsticeEnabled() {
        return getBoolean("display_solstice_june_v2", false);
    }

    public boolean isEquinoxEnabled() {
        return getBoolean("display_equinox_march_v2", false);
    }

    public boolean isTwilightEnabled() {
        return getBoolean("display_twilight_v2", true);
    }

    public boolean isSunPointsEnabled() {
        return getBoolean("display_sun_points_v2", true);
    }

    public boolean isSunPathEnabled() {
        return getBoolean("display_sun_path_v2", true);
    }

    public boolean isMoonPathEnabled() {
        return getBoolean("display_moon_path_v2", true);
    }

    public boolean isLabelsEnabled() {
        return getBoolean("display_labels_v2", true);
    }

    /**
     * Sun and moon drawn as images rather than dots.
     */
    public boolean isBitmapMode() {
        return getBoolean("display_bitmap_mode", true);
    }

    public boolean isEventTextEnabled() {
        return getBoolean("display_event_text", true);
    }

    public boolean isHourLabelsEnabled() {
        return getBoolean("display_hour_labels", true);
    }

    public boolean isSunHourLabelsEnabled() {
        return getBoolean("display_sun_hour_labels", true);
    }

    public boolean isMoonHourLabelsEnabled() {
        return getBoolean("display_moon_hour_labels", true);
    }

    public boolean isSunRiseSetHoursEnabled() {
        return getBoolean("display_sunrise_hours", false);
    }

    public boolean isMoonRiseSetHoursEnabled() {
        return getBoolean("display_moonrise_hours", false);
    }

    public boolean isRingMarksEnabled() {
        return getBoolean("display_ring_marks", true);
    }
}
