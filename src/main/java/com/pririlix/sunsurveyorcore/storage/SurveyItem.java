package com.pririlix.sunsurveyorcore.storage;

import com.pririlix.sunsurveyorcore.services.LocationPayload;

/** A saved location: its name, notes and position (degrees, metres). */
public class SurveyItem {

	public String name;
	public String notes;
	public final double latitude;
	public final double longitude;
	public final double altitude;

	public SurveyItem(String name, String notes, double latitude, double longitude, double altitude) {
		this.name = name;
		this.notes = notes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	/** The place as the saved-location list hands it back; its text form is what LocationPayload.parse reads. */
	public LocationPayload getTime() {
		return new LocationPayload(name, latitude, longitude, altitude);
	}
}
