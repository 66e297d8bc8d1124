package com.dorrevan.app.util;

/**
 * Keys for the Google services the app calls. No keys ship with the source: with empty keys the
 * real services refuse (the lookups report SERVICE_DISABLED), while the local stand-in server
 * (stubs/webservices) ignores them.
 */
public class ApiKeys {

    public static String getPlacesKey() {
        return "";
    }

    /**
     * Geocoding, time zone and elevation web services.
     */
    public static String getServiceKey() {
        return "";
    }

    /**
     * Maps, and its Street View metadata.
     */
    public static String getMapsApiKey() {
        return "";
    }
}
