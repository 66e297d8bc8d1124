package com.pririlix.sunsurveyorcore.services;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import settings.AppSettings;

/**
 * A lookup for a place from the web services at the base-URL setting. The request runs off the
 * main thread and its answer, or failure, comes back on the main thread unless stop() came
 * first. Answers are kept per place (about 100 m) until the cache is cleared.
 */
abstract class WebService<T> {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, T> cache;
    private int requestCount;

    WebService(Map<String, T> cache) {
        this.cache = cache;
    }

    /**
     * The service's answer to the path and query, null when it has no result; throws
     * IOException when unreachable, another exception when it refuses or answers garbage.
     */
    static JSONObject get(String pathAndQuery) throws IOException, JSONException {
        Request request = new Request.Builder().url(AppSettings.getInstance().getServiceBaseUrl() + pathAndQuery).build();

        try (Response response = client.newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            String status = answer.optString("status");

            if ("ZERO_RESULTS".equals(status)) {
                return null;
            } else if (!"OK".equals(status)) {
                throw new IllegalStateException("The service answered " + status);
            }

            return answer;
        }
    }

    /**
     * The failure constant of a service's error enum: NO_RESULT for a null failure,
     * NETWORK_ERROR when unreachable, else SERVICE_DISABLED.
     */
    static <E extends Enum<E>> E error(Class<E> type, Exception failure) {
        return Enum.valueOf(type, failure == null ? "NO_RESULT"
                : failure instanceof IOException ? "NETWORK_ERROR" : "SERVICE_DISABLED");
    }

    /**
     * Off the main thread: the answer for the place, or null when there is none.
     */
    abstract T fetch(double latitude, double longitude) throws Exception;

    abstract void onResult(T result);

    /**
     * failure is null when the service had no answer for the place.
     */
    abstract void onFailure(Exception failure);

    void start(final double latitude, final double longitude) {
        final int request = ++requestCount;
        final String key = String.format(Locale.US, "%.3f,%.3f", latitude, longitude);
        T cached = cache.get(key);

        if (cached != null) {
            onResult(cached);
            return;
        }

        executor.execute(() -> {
            T result = null;
            Exception failure = null;

            try {
                result = fetch(latitude, longitude);

                if (result != null) {
                    cache.put(key, result);
                }
            } catch (Exception e) {
                failure = e;
            }

            final T answer = result;
            final Exception error = failure;

            handler.post(() -> {
                if (request != requestCount) {
                    return;
                }

                if (answer != null) {
                    onResult(answer);
                } else {
                    onFailure(error);
                }
            });
        });
    }

    /**
     * Drops the answers to the requests made so far.
     */
    public void stop() {
        requestCount++;
    }
}
