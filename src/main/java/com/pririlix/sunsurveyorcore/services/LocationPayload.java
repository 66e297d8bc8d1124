/*
 * Carries a named location and converts it to and from JSON text: toString writes all four fields
 * and parse reads them back, so the text from one is what the other expects.
 */
package com.pririlix.sunsurveyorcore.services;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named location as the saved-location list hands it back (the "LocationTime" extra): its
 * text form is what toString writes and parse reads.
 */
public class LocationPayload {
    public final String name;
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public LocationPayload(String name, double latitude, double longitude, double altitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public static LocationPayload parse(String text) throws LocationFormatException {
        try {
            // A null text becomes an empty string, which fails to parse and ends as a
            // LocationFormatException.
            JSONObject json = new JSONObject(text == null ? "" : text);

            // Latitude and longitude are required and throw when missing or not numeric; a missing
            // name gives an empty string and a missing altitude gives 0.
            return new LocationPayload(json.optString("name"), json.getDouble("latitude"),
                    json.getDouble("longitude"), json.optDouble("altitude", 0));
        } catch (JSONException e) {
            throw new LocationFormatException("No location in: " + text, e);
        }
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("name", name).put("latitude", latitude)
                    .put("longitude", longitude).put("altitude", altitude).toString();
        } catch (JSONException e) {
            // JSONObject.put rejects NaN and infinite doubles with a JSONException, which is
            // rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }
}
