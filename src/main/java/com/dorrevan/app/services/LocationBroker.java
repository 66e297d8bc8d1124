package com.dorrevan.app.services;

import android.location.Address;
import android.location.Location;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's current location: every new location, from the device or chosen by the user, is
 * published here and handed to each listener with where it came from and why.
 */
public class LocationBroker {
    private static final LocationBroker INSTANCE = new LocationBroker();
    private static long lastFixTime = -1;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private Location lastLocation;
    private Address resolvedAddress;

    public enum LocationSource {
        MANUAL, DEVICE
    }

    public enum LocationStatus {
        INITIAL, GPS_AUTO, GPS_REFRESH, SEARCH_RESULT, SEARCH_RESULT_PLACES_API, ENTERED, MAP_MOVE, STREET_VIEW_MOVE, LOADED
    }

    public interface Listener {
        void onLocationReceived(Location location, LocationSource source, LocationStatus status, String userLabel);

        /**
         * A search or lookup for a new location failed; the current location stays.
         */
        void onLocationFailed(LocationSource source, LocationStatus status);
    }

    public static LocationBroker getInstance() {
        return INSTANCE;
    }

    /**
     * System.nanoTime() of the last device fix, or -1 before the first.
     */
    public static long getLastFixTime() {
        return lastFixTime;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void publishLocation(Location location, LocationSource source, LocationStatus status) {
        publishNamedLocation(location, source, status, null);
    }

    public void publishNamedLocation(Location location, LocationSource source, LocationStatus status, String label) {
        lastLocation = location;

        if (source == LocationSource.DEVICE) {
            lastFixTime = System.nanoTime();
        }

        for (Listener listener : listeners) {
            listener.onLocationReceived(location, source, status, label);
        }
    }

    public void setLocationStatus(LocationSource source, LocationStatus status) {
        for (Listener listener : listeners) {
            listener.onLocationFailed(source, status);
        }
    }

    /**
     * The address found for the current location, or null while none is known.
     */
    public void setResolvedAddress(Address address) {
        resolvedAddress = address;
    }
}
