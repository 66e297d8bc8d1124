/*
 * Holds the criteria as package-private fields that PositionSearchTabsActivity writes directly and
 * the search reads through getters. Defaults cover the full ranges: altitude 0 to 90, azimuth 0 to
 * 360, illumination 0 to 100, and true north. Fields that a search type never reads therefore keep
 * the same values, and equal searches still compare equal.
 */
package com.dorrevan.app.pane.positionsearch;

import com.google.gson.Gson;

/**
 * Criteria of one position search, filled by the search tab. Altitudes and azimuths in degrees,
 * illumination in percent, the start as a Julian date. Equal criteria are served from the
 * manager's cache, so equality is by value.
 */
public class PositionSearchConfig {
    /**
     * Static, so Gson skips it and it never takes part in the JSON that equals and hashCode
     * compare.
     */
    private static final Gson GSON = new Gson();

    public enum SearchType {
        SUN, MOON, MILKY_WAY_CENTER;

        /**
         * The ordinal is the value passed in the SEARCH_TYPE extra and turned back by
         * values()[value], so reordering the constants changes what a stored value means.
         */
        public int getValue() {
            return ordinal();
        }
    }

    public enum SearchPeriod {
        /**
         * Each period carries its length in days, read by getNumDaysForSearchPeriod: THREE_MONTHS
         * gives 91.
         */
        MONTH(30), THREE_MONTHS(91), YEAR(365);

        private final int days;

        SearchPeriod(int days) {
            this.days = days;
        }
    }

    SearchType searchType = SearchType.SUN;
    SearchPeriod searchPeriod = SearchPeriod.MONTH;
    double observerLatitude;
    double observerLongitude;
    double startDate;
    double altitudeMin;
    double altitudeMax = 90;
    boolean azimuthSearched;
    double azimuthMin;
    double azimuthMax = 360;
    boolean usingTrueNorth = true;
    double magneticDeclination;
    boolean illuminationSearched;
    double illuminationMin;
    double illuminationMax = 100;
    boolean sunriseSearched;
    boolean sunsetSearched;
    double sunriseAfterMinutes;
    double sunriseBeforeMinutes;
    double sunsetAfterMinutes;
    double sunsetBeforeMinutes;
    boolean duringAstronomicalDuskDawn;
    boolean noMoonVisible;

    public static int getNumDaysForSearchPeriod(SearchPeriod period) {
        return period.days;
    }

    public SearchType getSearchType() { return searchType; }
    public SearchPeriod getSearchPeriod() { return searchPeriod; }
    public double getObserverLatitude() { return observerLatitude; }
    /** East-positive degrees. */
    public double getObserverLongitude() { return observerLongitude; }
    public double getStartDate() { return startDate; }
    public double getAltitudeMin() { return altitudeMin; }
    public double getAltitudeMax() { return altitudeMax; }
    public boolean isAzimuthSearched() { return azimuthSearched; }
    public double getAzimuthMin() { return azimuthMin; }
    public double getAzimuthMax() { return azimuthMax; }
    public boolean isUsingTrueNorth() { return usingTrueNorth; }
    public double getMagneticDeclination() { return magneticDeclination; }
    public boolean isIlluminationSearched() { return illuminationSearched; }
    public double getIlluminationMin() { return illuminationMin; }
    public double getIlluminationMax() { return illuminationMax; }
    public boolean isSunriseSearched() { return sunriseSearched; }
    public boolean isSunsetSearched() { return sunsetSearched; }
    public double getSunriseAfterMinutes() { return sunriseAfterMinutes; }
    public double getSunriseBeforeMinutes() { return sunriseBeforeMinutes; }
    public double getSunsetAfterMinutes() { return sunsetAfterMinutes; }
    public double getSunsetBeforeMinutes() { return sunsetBeforeMinutes; }
    public boolean isDuringAstronomicalDuskDawn() { return duringAstronomicalDuskDawn; }
    public boolean isNoMoonVisible() { return noMoonVisible; }

    @Override
    public boolean equals(Object o) {
        // Two configs are equal only when every serialized field renders to the same JSON text, so
        // any new field takes part without changing this method.
        return o instanceof PositionSearchConfig && GSON.toJson(this).equals(GSON.toJson(o));
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares, so equal configs always hash alike, as a
        // cache key needs.
        return GSON.toJson(this).hashCode();
    }
}
