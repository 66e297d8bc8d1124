package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

/** A body's place at an event or instant, as the current app's panes show it. */
public class BodyInfo {
    public enum BodyType {
        CurrentSun, Sunrise, Sunset, CurrentMoon, Moonrise, Moonset, NewMoon, FirstQuarter, FullMoon, LastQuarter
    }

    /** True when the event does not happen in the snapshot's day. */
    public boolean noRise;

    private final BodyType type;
    private final long time;
    private final float altitude;
    private final float trueAzimuth;
    private final float magneticAzimuth;
    private double shadowRatio;
    private float illumination;
    private float drawRotation;
    private MoonUtil.WaxWaneState waxWaneState;
    private double distance;

    BodyInfo(BodyType type, long time, double[] position, float declination) {
        this.type = type;
        this.time = time;
        altitude = (float) position[1];
        trueAzimuth = (float) position[0];
        magneticAzimuth = (float) AstronomyUtil.normalizeDegrees(position[0] - declination);
    }

    private BodyInfo(BodyType type, RiseSetEvent event) {
        this.type = type;
        noRise = event.absent;
        time = event.getTime();
        altitude = event.getAltitude();
        trueAzimuth = event.getTrueAzimuth();
        magneticAzimuth = event.getMagneticAzimuth();
        shadowRatio = event.getShadowRatio();
        illumination = event.getIllumination();
    }

    /** The event's values; for the moon also its distance and the phase image's rotation. */
    static BodyInfo of(RiseSetEvent event, double latDeg, double lonDeg) {
        BodyInfo body = new BodyInfo(BodyType.valueOf(event.getType().name()), event);
        if (event.getTrend() != null && !event.absent) {
            double jd = AstronomyUtil.millisToJulianDate(event.getTime());
            boolean waxing = event.getTrend() == LunarPhaseTrend.Waxing;
            body.waxWaneState = waxing ? MoonUtil.WaxWaneState.Waxing : MoonUtil.WaxWaneState.Waning;
            body.drawRotation = (float) BrightLimb.getRotation(MoonUtil.getBrightLimbAngle(jd, latDeg, -lonDeg), waxing);
            body.distance = AstronomyUtil.moonPosition(jd)[3];
        }
        return body;
    }

    public BodyType getType() {
        return type;
    }

    /** Epoch milliseconds. */
    public long getTime() {
        return time;
    }

    /** Geometric altitude of the centre, degrees. */
    public float getAltitude() {
        return altitude;
    }

    public float getTrueAzimuth() {
        return trueAzimuth;
    }

    public float getMagneticAzimuth() {
        return magneticAzimuth;
    }

    /** Shadow length per unit of height; infinite while the sun is not up. */
    public double getShadowRatio() {
        return shadowRatio;
    }

    /** Illuminated fraction of the moon, 0 to 1. */
    public float getIllumination() {
        return illumination;
    }

    /** Clockwise rotation of the phase image, see {@link BrightLimb#getRotation}. */
    public float getDrawRotation() {
        return drawRotation;
    }

    public MoonUtil.WaxWaneState getWaxWaneState() {
        return waxWaneState;
    }

    /** Distance of the moon's centre from the earth's, km. */
    public double getDistance() {
        return distance;
    }
}
