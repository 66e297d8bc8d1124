/*
 * A singleton that finds photo opportunities on a background AsyncTask and keeps each finished
 * list in memory, with no eviction. requestOpportunities snaps the requested time to local
 * midnight and builds a key from the place name, that midnight's Julian date, and each enabled
 * type with its threshold. A cached key is answered at once. Otherwise the caller becomes the
 * current requester, and a search starts unless one for the same key is already pending. When the
 * search ends, onPostExecute (on the main thread) caches the list, tells the current requester,
 * then tells every registered listener other than the requester.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.os.AsyncTask;

import com.dorrevan.astronomy.AstronomyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Finds the photo opportunities of the two weeks from the local midnight of the requested time,
 * off the main thread, and keeps each list per place, day and settings.
 */
public class PhotoOpportunityManager {
    /**
     * Length of the search in days, counted from the snapped local midnight.
     */
    private static final int NUM_DAYS = 14;
    private static final PhotoOpportunityManager INSTANCE = new PhotoOpportunityManager();

    public static class PhotoOpportunityRequest {
        final double latitude;
        final double longitude;
        final long timeMillis;
        final TimeZone timeZone;

        public PhotoOpportunityRequest(double latitude, double longitude, long timeMillis, TimeZone timeZone) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeMillis = timeMillis;
            this.timeZone = timeZone;
        }
    }

    /** Told of every newly found list. */
    public interface PhotoOpportunityListener {
        void onListUpdate(List<PhotoOpportunity> list);
    }

    /** The requester of one list. */
    public interface PhotoOpportunityTaskListener {
        void onPreExecute();

        void onListLoaded(List<PhotoOpportunity> list, boolean wasCached);
    }

    /**
     * Lists are keyed by the string built in requestOpportunities and never removed, so each key
     * is searched at most once per process, barring two searches running at once.
     */
    private final Map<String, List<PhotoOpportunity>> cache = new HashMap<>();
    private final List<PhotoOpportunityListener> listeners = new ArrayList<>();
    /**
     * Holds a single requester; a newer request replaces it, so a finishing search reports to
     * whoever asked last.
     */
    private PhotoOpportunityTaskListener taskListener;
    /** Key of the list being found, so that asking again for it starts no second search. */
    private String pendingKey;

    public static PhotoOpportunityManager getInstance() {
        return INSTANCE;
    }

    public void addListener(PhotoOpportunityListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PhotoOpportunityListener listener) {
        listeners.remove(listener);
    }

    public void removeTaskListener(PhotoOpportunityTaskListener listener) {
        if (taskListener == listener) {
            taskListener = null;
        }
    }

    public void requestOpportunities(final PhotoOpportunityRequest request, PhotoOpportunityTaskListener listener,
                                     final Set<PhotoOpportunity.OpportunityType> types,
                                     final Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
        // The time is snapped to midnight in the request's zone. Two requests on the same local
        // day, e.g. at 09:00 and 21:30, get the same start and so share a key and a cached list.
        Calendar midnight = Calendar.getInstance(request.timeZone);
        midnight.setTimeInMillis(request.timeMillis);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        final double startJD = AstronomyUtil.millisToJulianDate(midnight.getTimeInMillis());
        // Each type is appended directly followed by its threshold, e.g. "TOTAL_DARKNESS-18.0". A
        // type in the set must therefore have an entry in configs.
        StringBuilder key = new StringBuilder(PhotoOpportunityUtil.getLocationName(request.latitude, request.longitude))
                .append(' ').append(startJD);
        for (PhotoOpportunity.OpportunityType type : types) {
            key.append(' ').append(type).append(configs.get(type).getThreshold());
        }
        final String cacheKey = key.toString();

        List<PhotoOpportunity> cached = cache.get(cacheKey);
        if (cached != null) {
            listener.onListLoaded(cached, true);
            return;
        }
        // Even when a search for this key is already pending, this caller becomes the requester
        // and is told a search is under way, so it is the one that receives the result.
        taskListener = listener;
        listener.onPreExecute();
        if (cacheKey.equals(pendingKey)) {
            return;
        }
        // Marks this key as being searched, so a repeat request before it finishes starts no
        // second task.
        pendingKey = cacheKey;
        // executeOnExecutor with the thread pool runs searches in parallel, instead of queueing
        // them on AsyncTask's default serial executor.
        new AsyncTask<Void, Void, List<PhotoOpportunity>>() {
            @Override
            protected List<PhotoOpportunity> doInBackground(Void... voids) {
                return PhotoOpportunityUtil.findOpportunities(request.latitude, request.longitude, startJD, NUM_DAYS,
                        types, configs);
            }

            @Override
            protected void onPostExecute(List<PhotoOpportunity> list) {
                // The list is cached before anyone is told, so a callback that asks again for the
                // same key gets the cached list.
                cache.put(cacheKey, list);
                // pendingKey is cleared only if it still names this search, so a newer pending
                // search for another key is not forgotten.
                if (cacheKey.equals(pendingKey)) {
                    pendingKey = null;
                }
                // taskListener is read once, so the requester can be left out of the loop below
                // and is not told twice.
                PhotoOpportunityTaskListener requester = taskListener;
                if (requester != null) {
                    requester.onListLoaded(list, false);
                }
                // The loop runs over a copy, so a listener may add or remove listeners from inside
                // onListUpdate.
                for (PhotoOpportunityListener l : new ArrayList<>(listeners)) {
                    if (l != requester) {
                        l.onListUpdate(list);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
