package com.pririlix.dorrevan.widget;

/**
 * Which of the widget services' two queues an id waits in: drawn with a location, or drawn in its
 * no-location state.
 */
public enum UpdateMode {
	GPS_WANTED_OR_HAVELOCATION,
	NO_GPS_OR_NO_LOCATION
}
