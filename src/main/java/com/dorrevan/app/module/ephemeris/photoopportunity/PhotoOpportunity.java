package com.dorrevan.app.module.ephemeris.photoopportunity;

import interval.TimeInterval;

/**
 * One window worth going out for. Times are Julian dates; the list screen hands the chosen one
 * back to the pane as Gson JSON.
 */
public class PhotoOpportunity {
    public enum OpportunityType {
        /** Threshold: the centre's lowest altitude in degrees. */
        MILKY_WAY_CENTER_VISIBILITY(10),
        /** Threshold: the sun's highest altitude in degrees. */
        TOTAL_DARKNESS(-18),
        /** Threshold: the moon's lowest illumination in percent. */
        MOONRISE_AT_DUSK(85);

        final double defaultThreshold;

        OpportunityType(double defaultThreshold) {
            this.defaultThreshold = defaultThreshold;
        }
    }

    public static class MoonPhaseInfo {
        public double illumination;
        public double drawRotationDegrees;
        public boolean waxing;
    }

    private final OpportunityType opportunityType;
    private final TimeInterval timeRange;
    MoonPhaseInfo moonPhaseInfo;
    double milkyWayBandRotation;

    PhotoOpportunity(OpportunityType opportunityType, TimeInterval timeRange) {
        this.opportunityType = opportunityType;
        this.timeRange = timeRange;
    }

    public OpportunityType getOpportunityType() {
        return opportunityType;
    }

    public TimeInterval getTimeRange() {
        return timeRange;
    }

    public MoonPhaseInfo getMoonPhaseInfo() {
        return moonPhaseInfo;
    }

    public double getMilkyWayBandRotation() {
        return milkyWayBandRotation;
    }
}
