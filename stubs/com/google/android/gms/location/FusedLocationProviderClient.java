// Stand-in for Google Play services location (play-services-location): the fused location
// client, handing each request on to Android's LocationManager (satellites first for high
// accuracy, the network first otherwise, the other when the first is off).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One fresh fix, on the main thread; fails when no provider is on or permission is missing.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        final Task<Location> task = new Task<>();
        boolean gpsFirst = priority == Priority.PRIORITY_HIGH_ACCURACY;
        String provider = gpsFirst ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        if (!locationManager.isProviderEnabled(provider)) {
            provider = gpsFirst ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }

        try {
            if (!locationManager.isProviderEnabled(provider)) {
                throw new IllegalStateException("No location provider is on");
            }

            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    task.setResult(location);
                }
            }, Looper.getMainLooper());
        } catch (RuntimeException e) {
            task.setException(e);
        }

        return task;
    }
}
