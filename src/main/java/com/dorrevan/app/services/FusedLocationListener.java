package com.dorrevan.app.services;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pririlix.sunsurveyorcore.listeners.LocationCallback;

import settings.SettingsValues;

/**
 * Device fixes from Play services' fused location provider, one per request, handed to the
 * callback on the main thread.
 */
public class FusedLocationListener implements LocationListener {
    private final FusedLocationProviderClient client;
    private LocationCallback callback;
    private Location lastFix;
    /**
     * Counts requests; an answer to a request older than the last stopUpdates is dropped.
     */
    private int requestCount;

    public FusedLocationListener(Context context) {
        client = LocationServices.getFusedLocationProviderClient(context);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void requestLocation(SettingsValues.RequestMode mode) {
        final int request = ++requestCount;
        int priority = mode == SettingsValues.RequestMode.HIGH_ACCURACY ?
                Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;

        client.getCurrentLocation(priority, null).addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (request == requestCount && location != null) {
                    onLocationChanged(location);
                }
            }
        });
    }

    public boolean hasFix() {
        return lastFix != null;
    }

    public void stopUpdates() {
        requestCount++;
    }

    /**
     * The fused client needs no connection; requests work from construction on.
     */
    public void connect(Activity activity) {
    }

    public void disconnect() {
        stopUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;

        if (callback != null) {
            callback.onLocationUpdate(location);
        }
    }
}
