/*
 * Carries the values found for one match: magnetic and true azimuth, altitude, the time as both
 * Julian date and epoch millis, the search type, an index, illumination, bright limb rotation and
 * waxing. Setters fill it, and getters read it after it is restored from JSON. Ordering is by
 * time; equality compares the full JSON.
 */
package com.dorrevan.app.pane.positionsearch;

import com.google.gson.Gson;

/**
 * One time found by a position search. Results travel between screens as Gson JSON, so equality
 * is by value: a copy read back from JSON equals the result it was written from.
 */
public class PositionSearchResult implements Comparable<PositionSearchResult> {
    /**
     * Static, so Gson leaves it out of the JSON compared by equals.
     */
    private static final Gson GSON = new Gson();

    private double azimuth;
    private double trueAzimuth;
    private double altitude;
    private double timeJD;
    private long timeMillis;
    private PositionSearchConfig.SearchType searchType;
    private int index;
    private double illumination;
    private double brightLimbRotation;
    private boolean waxing;

    public void setAzimuth(double azimuth) { this.azimuth = azimuth; }
    public void setTrueAzimuth(double trueAzimuth) { this.trueAzimuth = trueAzimuth; }
    public void setAltitude(double altitude) { this.altitude = altitude; }
    /**
     * timeJD has no getter; it still travels in the JSON and drives compareTo.
     */
    public void setTimeJD(double timeJD) { this.timeJD = timeJD; }
    public void setTimeMillis(long timeMillis) { this.timeMillis = timeMillis; }
    public void setSearchType(PositionSearchConfig.SearchType searchType) { this.searchType = searchType; }
    public void setIndex(int index) { this.index = index; }
    public void setIllumination(double illumination) { this.illumination = illumination; }
    public void setBrightLimbRotation(double brightLimbRotation) { this.brightLimbRotation = brightLimbRotation; }
    public void setWaxing(boolean waxing) { this.waxing = waxing; }

    /** Magnetic azimuth. */
    public double getAzimuth() { return azimuth; }
    public double getTrueAzimuth() { return trueAzimuth; }
    public double getAltitude() { return altitude; }
    public long getTimeMillis() { return timeMillis; }
    public int getIndex() { return index; }
    public double getIllumination() { return illumination; }
    public double getBrightLimbRotation() { return brightLimbRotation; }
    public boolean isWaxing() { return waxing; }

    @Override
    public int compareTo(PositionSearchResult other) {
        // Sorts by Julian date, earliest first; two results at the same instant compare as 0 even
        // when their other fields differ.
        return Double.compare(timeJD, other.timeJD);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PositionSearchResult && GSON.toJson(this).equals(GSON.toJson(o));
    }

    @Override
    public int hashCode() {
        // Built from the same JSON as equals, so equal results share a hash.
        return GSON.toJson(this).hashCode();
    }
}
