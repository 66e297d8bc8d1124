/*
 * Looks up a place's time zone id through WebService: requestTimezone starts a cached or
 * background fetch, and the listener gets the id or a Status naming the failure. Answers are kept
 * in a static map shared by all instances until clearCache empties it.
 */
package com.pririlix.sunsurveyorcore.services;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The time zone id of a place, from the time zone web service.
 */
public class TimezoneService extends WebService<String> {
    private static final Map<String, String> cache = new ConcurrentHashMap<>();
    private final String apiKey;
    private Listener listener;

    public enum Status {
        /**
         * WebService.error finds these constants by name, so a renamed constant makes Enum.valueOf
         * throw IllegalArgumentException.
         */
        SERVICE_DISABLED, NO_RESULT, NETWORK_ERROR
    }

    public interface Listener {
        void onTimezoneChanged(String timezoneId);

        void onTimezoneFailed(Status status);
    }

    public TimezoneService(String apiKey) {
        super(cache);
        this.apiKey = apiKey;
    }

    public static void clearCache() {
        cache.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void requestTimezone(double latitude, double longitude) {
        start(latitude, longitude);
    }

    @Override
    String fetch(double latitude, double longitude) throws Exception {
        // The timestamp is the current time in seconds; the cache key holds only the place, so a
        // cached id is reused whatever the time.
        JSONObject answer = get("/maps/api/timezone/json?location=" + latitude + "," + longitude
                + "&timestamp=" + System.currentTimeMillis() / 1000 + "&key=" + apiKey);

        // A missing timeZoneId throws JSONException, which reaches onFailure and is reported as
        // SERVICE_DISABLED.
        return answer == null ? null : answer.getString("timeZoneId");
    }

    @Override
    void onResult(String timezoneId) {
        if (listener != null) {
            listener.onTimezoneChanged(timezoneId);
        }
    }

    @Override
    void onFailure(Exception failure) {
        if (listener != null) {
            listener.onTimezoneFailed(error(Status.class, failure));
        }
    }
}
