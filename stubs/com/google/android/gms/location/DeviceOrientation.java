// Stand-in for Google Play services location (play-services-location 21.2+): DeviceOrientation.
package com.google.android.gms.location;

public class DeviceOrientation {
    private final float headingDegrees;

    DeviceOrientation(float headingDegrees) {
        this.headingDegrees = headingDegrees;
    }

    /**
     * 0 to 360, clockwise from magnetic north.
     */
    public float getHeadingDegrees() {
        return headingDegrees;
    }
}
