package com.pririlix.sunsurveyorcore.utility;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtil {

    /**
     * Whether the system can give a fix at all: a satellite or network provider is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
