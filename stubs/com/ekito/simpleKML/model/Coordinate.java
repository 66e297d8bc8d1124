// Stand-in for SimpleKML (com.ekito.simpleKML, not served here): Coordinate, KML's "longitude,latitude[,altitude]".
package com.ekito.simpleKML.model;

public class Coordinate {
    private final double longitude;
    private final double latitude;
    private final double altitude;

    public Coordinate(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    /** Reads KML's text form; a missing altitude is 0. */
    public Coordinate(String coordinates) {
        String[] parts = coordinates.trim().split("\\s*,\\s*");
        longitude = Double.parseDouble(parts[0]);
        latitude = Double.parseDouble(parts[1]);
        altitude = parts.length > 2 ? Double.parseDouble(parts[2]) : 0;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return longitude + "," + latitude + "," + altitude;
    }
}
