package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;

public final class BrightLimb {
    private BrightLimb() {
    }

    /**
     * Clockwise rotation in degrees that turns a phase image, lit on the right when waxing and on
     * the left when waning, so its lit side points at the bright limb. The angle is the bright
     * limb's, measured from the zenith towards the east (the observer's left).
     */
    public static double getRotation(double brightLimbAngle, boolean waxing) {
        return AstronomyUtil.normalizeDegrees(-brightLimbAngle + (waxing ? -90.0 : 90.0));
    }
}
