/*
 * Looks up a place's ground elevation through WebService: requestAltitude starts a cached or
 * background fetch, and the callback then gets the elevation in meters or an AltitudeError.
 * Answers are kept in a static map shared by all instances until clearCache empties it.
 */
package com.pririlix.sunsurveyorcore.services;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ground elevation of a place in meters, from the elevation web service.
 */
public class AltitudeService extends WebService<Double> {
    private static final Map<String, Double> cache = new ConcurrentHashMap<>();
    private final String apiKey;
    private AltitudeCallback callback;

    public enum AltitudeError {
        /**
         * WebService.error finds these constants by name, so a renamed constant makes Enum.valueOf
         * throw IllegalArgumentException.
         */
        SERVICE_DISABLED, NO_RESULT, NETWORK_ERROR
    }

    public interface AltitudeCallback {
        void onAltitudeUpdated(Double altitude);

        void onAltitudeFailed(AltitudeError error);
    }

    public AltitudeService(String apiKey) {
        super(cache);
        this.apiKey = apiKey;
    }

    public static void clearCache() {
        cache.clear();
    }

    public void setCallback(AltitudeCallback callback) {
        this.callback = callback;
    }

    public void requestAltitude(double latitude, double longitude) {
        start(latitude, longitude);
    }

    @Override
    Double fetch(double latitude, double longitude) throws Exception {
        JSONObject answer = get("/maps/api/elevation/json?locations=" + latitude + "," + longitude + "&key=" + apiKey);

        // Only the first result's elevation is read; a null answer leads to onFailure(null), which
        // reports NO_RESULT.
        return answer == null ? null : answer.getJSONArray("results").getJSONObject(0).getDouble("elevation");
    }

    @Override
    void onResult(Double altitude) {
        if (callback != null) {
            callback.onAltitudeUpdated(altitude);
        }
    }

    @Override
    void onFailure(Exception failure) {
        if (callback != null) {
            // IOException becomes NETWORK_ERROR, a null failure NO_RESULT, anything else
            // SERVICE_DISABLED.
            callback.onAltitudeFailed(error(AltitudeError.class, failure));
        }
    }
}
