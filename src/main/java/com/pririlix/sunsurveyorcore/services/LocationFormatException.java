package com.pririlix.sunsurveyorcore.services;

/**
 * A saved-location text that does not hold a location.
 */
public class LocationFormatException extends Exception {

    public LocationFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
