package com.dorrevan.app.module.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The observer and target of the map with their locks, altitudes (meters), distance (meters),
 * bearing and elevation angle (degrees). NaN marks an unknown value. The elevation angle follows
 * from the two altitudes and the distance whenever one of them is set.
 */
public class MapTargetState {
    private boolean locationLocked;
    private boolean targetLocked;
    private LatLng observerLocation;
    private LatLng targetLocation;
    private double observerAltitude = Double.NaN;
    private double targetAltitude = Double.NaN;
    private boolean observerAltitudeEstimated;
    private boolean targetAltitudeEstimated;
    private double distance = Double.NaN;
    private double bearing;
    private double elevationAngle = Double.NaN;

    public boolean isLocationLocked() {
        return locationLocked;
    }

    public void setLocationLocked(boolean locked) {
        locationLocked = locked;
    }

    public boolean isTargetLocked() {
        return targetLocked;
    }

    public void setTargetLocked(boolean locked) {
        targetLocked = locked;
    }

    public LatLng getObserverLocation() {
        return observerLocation;
    }

    public void setObserverLocation(LatLng location) {
        observerLocation = location;
    }

    public boolean hasObserverLocation() {
        return observerLocation != null;
    }

    public LatLng getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(LatLng location) {
        targetLocation = location;
    }

    public boolean hasTargetLocation() {
        return targetLocation != null;
    }

    public double getObserverAltitude() {
        return observerAltitude;
    }

    /** An altitude from a fix, a lookup or a saved place: shown as estimated. */
    public void setObserverAltitude(double altitude) {
        observerAltitude = altitude;
        observerAltitudeEstimated = true;
        updateElevationAngle();
    }

    /** An altitude the user entered. */
    public void setUserObserverAltitude(double altitude) {
        setObserverAltitude(altitude);
        observerAltitudeEstimated = false;
    }

    public boolean hasObserverAltitude() {
        return !Double.isNaN(observerAltitude);
    }

    public boolean isObserverAltitudeEstimated() {
        return observerAltitudeEstimated;
    }

    public double getTargetAltitude() {
        return targetAltitude;
    }

    public void setTargetAltitude(double altitude) {
        targetAltitude = altitude;
        targetAltitudeEstimated = true;
        updateElevationAngle();
    }

    public void setUserTargetAltitude(double altitude) {
        setTargetAltitude(altitude);
        targetAltitudeEstimated = false;
    }

    public boolean hasTargetAltitude() {
        return !Double.isNaN(targetAltitude);
    }

    public boolean isTargetAltitudeEstimated() {
        return targetAltitudeEstimated;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
        updateElevationAngle();
    }

    public boolean hasDistance() {
        return !Double.isNaN(distance);
    }

    /** Initial bearing from the observer to the target, degrees from true north. */
    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    /** The angle from the observer up (positive) or down to the target. */
    public double getElevationAngle() {
        return elevationAngle;
    }

    public void setElevationAngle(double angle) {
        elevationAngle = angle;
    }

    public boolean hasElevationAngle() {
        return !Double.isNaN(elevationAngle);
    }

    private void updateElevationAngle() {
        // NaN in any input, or no distance, leaves the angle unknown.
        elevationAngle = distance > 0 ? Math.toDegrees(Math.atan2(targetAltitude - observerAltitude, distance)) : Double.NaN;
    }
}
