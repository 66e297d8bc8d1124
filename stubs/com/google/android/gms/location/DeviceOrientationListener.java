// Stand-in for Google Play services location (play-services-location 21.2+): DeviceOrientationListener.
package com.google.android.gms.location;

public interface DeviceOrientationListener {
    void onDeviceOrientationChanged(DeviceOrientation orientation);
}
