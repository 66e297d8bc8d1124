package com.pririlix.sunsurveyorcore.listeners;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import settings.SettingsValues;

/**
 * One device fix per request straight from LocationManager, handed to the callback on the main
 * thread: satellites first for high accuracy, the network first otherwise, the other when the
 * first is off. Nothing is asked when both are off.
 */
public class OneShotLocationListener implements LocationListener {
    private final LocationManager locationManager;
    private LocationCallback callback;

    public OneShotLocationListener(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void requestLocation(SettingsValues.RequestMode mode) {
        boolean gpsFirst = mode == SettingsValues.RequestMode.HIGH_ACCURACY;
        String provider = gpsFirst ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        if (!locationManager.isProviderEnabled(provider)) {
            provider = gpsFirst ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }

        cancel();

        if (locationManager.isProviderEnabled(provider)) {
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    public void cancel() {
        locationManager.removeUpdates(this);
    }

    /**
     * LocationManager needs no connection; requests work from construction on.
     */
    public void connect(Activity activity) {
    }

    public void disconnect() {
        cancel();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (callback != null) {
            callback.onLocationUpdate(location);
        }
    }
}
