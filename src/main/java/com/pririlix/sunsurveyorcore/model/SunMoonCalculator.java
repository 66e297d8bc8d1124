package com.pririlix.sunsurveyorcore.model;

import android.hardware.GeomagneticField;
import android.location.Location;

import java.util.TimeZone;

import settings.AppSettings;

/**
 * The process-wide sun and moon tables of the older screens and the widgets: whoever has a place
 * and a time feeds them with {@link #setLocationAndTime}, the screens read them.
 */
public class SunMoonCalculator {
    private static final SunMoonCalculator instance = new SunMoonCalculator();

    private TimeZone timeZone = TimeZone.getDefault();
    private Data currentData;
    private String locationKey = "";

    public static SunMoonCalculator getInstance() {
        return instance;
    }

    public synchronized void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public synchronized TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Where the zone comes from: the device's own (Local), the one set by hand (Manual), else the
     * one detected for the place.
     */
    public synchronized AppSettings.TimezoneMode getTimeZoneMode() {
        if (timeZone.getID().equals(TimeZone.getDefault().getID())) {
            return AppSettings.TimezoneMode.Local;
        }
        return AppSettings.getInstance().getTimezoneMode() == AppSettings.TimezoneMode.Manual
                ? AppSettings.TimezoneMode.Manual : AppSettings.TimezoneMode.Autodetect;
    }

    /** Computes the tables of the local day holding the instant, for the place. */
    public synchronized void setLocationAndTime(Location location, long utcMillis) {
        double lat = location.getLatitude(), lon = location.getLongitude();
        float declination = new GeomagneticField((float) lat, (float) lon, (float) location.getAltitude(), utcMillis).getDeclination();
        RiseSetTable sun = RiseSetTable.build(false, lat, lon, declination, timeZone, utcMillis, utcMillis, true);
        RiseSetTable moon = RiseSetTable.build(true, lat, lon, declination, timeZone, utcMillis, utcMillis, true);
        currentData = new Data(sun, moon, declination);
        locationKey = String.format(java.util.Locale.US, "%.4f,%.4f,%s,%d", lat, lon, timeZone.getID(),
                sun.getEvent(EventType.Hour).getTime());
    }

    public synchronized boolean isReady() {
        return currentData != null;
    }

    /** Names the place, zone and day the tables were computed for. */
    public synchronized String getLocationKey() {
        return locationKey;
    }

    public synchronized Data getCurrentData() {
        return currentData;
    }

    public static class Data {
        private final RiseSetTable sunTable;
        private final RiseSetTable moonTable;
        private final float magneticDeclination;

        Data(RiseSetTable sunTable, RiseSetTable moonTable, float magneticDeclination) {
            this.sunTable = sunTable;
            this.moonTable = moonTable;
            this.magneticDeclination = magneticDeclination;
        }

        public RiseSetTable getSunTable() {
            return sunTable;
        }

        public RiseSetTable getMoonTable() {
            return moonTable;
        }

        /** Degrees east of true north. */
        public float getMagneticDeclination() {
            return magneticDeclination;
        }
    }
}
