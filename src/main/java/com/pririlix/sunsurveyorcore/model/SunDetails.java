package com.pririlix.sunsurveyorcore.model;

/**
 * When the Milky Way centre can be seen: the span of the coming (or current) astronomical night
 * during which the centre stands above the horizon, and the band's tilt.
 */
public class SunDetails {
    private final RiseSetState riseSetState;
    private final long riseTime;
    private final long setTime;
    private final float rotation;

    SunDetails(RiseSetState riseSetState, long riseTime, long setTime, float rotation) {
        this.riseSetState = riseSetState;
        this.riseTime = riseTime;
        this.setTime = setTime;
        this.rotation = rotation;
    }

    /** StateNormal with a window, StateAlwaysBelow when the centre stays down all night, StateNoRise with no night. */
    public RiseSetState getRiseSetState() {
        return riseSetState;
    }

    public long getRiseTime() {
        return riseTime;
    }

    public long getSetTime() {
        return setTime;
    }

    /** Clockwise tilt of the galactic plane through the centre against the horizon, degrees. */
    public float getRotation() {
        return rotation;
    }
}
