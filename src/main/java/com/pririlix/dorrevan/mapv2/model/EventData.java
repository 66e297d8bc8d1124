package com.pririlix.dorrevan.mapv2.model;

import com.google.android.gms.maps.model.LatLng;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import geo.GeoUtils;

/**
 * Where the calculator's sun and moon events lie on the map around the observer. A direction
 * (compass point, rise, set, civil twilight, the body now) lies at the radius along its true
 * azimuth; a place in the sky (an hour of the path, the sun's ring) lies along its azimuth at the
 * radius times (90 - altitude) / 90, so the horizon is at the radius and the zenith at the
 * observer. The sun and moon images sit just beyond their direction points while the body is up.
 * The hours of a path are split into the climbing (rise) and the sinking (set) hours.
 */
public class EventData {
	private static final double IMAGE_SCALE = 1.15;

	private final EventPoint north = new EventPoint(), south = new EventPoint(), west = new EventPoint(), east = new EventPoint();
	private final EventPoint dawnTwilight = new EventPoint(), duskTwilight = new EventPoint();
	private final EventPoint sunRise = new EventPoint(), sunSet = new EventPoint(), moonRise = new EventPoint(), moonSet = new EventPoint();
	private final EventPoint sunCurrent = new EventPoint(), sunRing = new EventPoint(), sunProjection = new EventPoint();
	private final EventPoint moonCurrent = new EventPoint(), moonProjection = new EventPoint();
	private final List<EventPoint> sunHours = new ArrayList<EventPoint>(), sunriseHours = new ArrayList<EventPoint>(), sunsetHours = new ArrayList<EventPoint>();
	private final List<EventPoint> moonHours = new ArrayList<EventPoint>(), moonriseHours = new ArrayList<EventPoint>(), moonsetHours = new ArrayList<EventPoint>();
	private RiseSetEvent riseEvent;
	private boolean valid;
	private LatLng observer;
	private double radius;

	/** Places the calculator's current tables around the observer; the radius is in metres. */
	public void update(SunMoonCalculator calculator, LatLng observer, double radiusMeters) {
		this.observer = observer;
		radius = radiusMeters;
		place(north, 0, radius, true);
		place(east, 90, radius, true);
		place(south, 180, radius, true);
		place(west, 270, radius, true);
		RiseSetTable sun = calculator.getCurrentData().getSunTable();
		RiseSetTable moon = calculator.getCurrentData().getMoonTable();
		direction(dawnTwilight, sun.getEvent(EventType.DawnCivil));
		direction(duskTwilight, sun.getEvent(EventType.DuskCivil));
		direction(sunRise, sun.getEvent(EventType.Sunrise));
		direction(sunSet, sun.getEvent(EventType.Sunset));
		direction(moonRise, moon.getEvent(EventType.Moonrise));
		direction(moonSet, moon.getEvent(EventType.Moonset));
		RiseSetEvent now = sun.getEvent(EventType.CurrentSun);
		direction(sunCurrent, now);
		sky(sunRing, now);
		place(sunProjection, now.getTrueAzimuth(), radius * IMAGE_SCALE, now.getAltitude() > 0);
		now = moon.getEvent(EventType.CurrentMoon);
		direction(moonCurrent, now);
		place(moonProjection, now.getTrueAzimuth(), radius * IMAGE_SCALE, now.getAltitude() > 0);
		// The phase image is the moon's at its rise, or now on a day without moonrise.
		riseEvent = moon.getEvent(EventType.Moonrise).absent ? now : moon.getEvent(EventType.Moonrise);
		Calendar calendar = Calendar.getInstance(calculator.getTimeZone());
		hours(sun, calendar, sunHours, sunriseHours, sunsetHours);
		hours(moon, calendar, moonHours, moonriseHours, moonsetHours);
		valid = true;
	}

	private void place(EventPoint point, double azimuth, double distance, boolean visible) {
		point.latLng = GeoUtils.destination(observer, azimuth, distance);
		point.visible = visible;
	}

	private void direction(EventPoint point, RiseSetEvent event) {
		place(point, event.getTrueAzimuth(), radius, !event.absent);
	}

	private void sky(EventPoint point, RiseSetEvent event) {
		place(point, event.getTrueAzimuth(), radius * (90 - event.getAltitude()) / 90, event.getAltitude() > 0);
	}

	/** The whole hours the body is up, each also in the climbing or the sinking list. */
	private void hours(RiseSetTable table, Calendar calendar, List<EventPoint> all, List<EventPoint> rising, List<EventPoint> setting) {
		all.clear();
		rising.clear();
		setting.clear();
		List<RiseSetEvent> marks = new ArrayList<RiseSetEvent>();
		for (RiseSetEvent event : table.getEvents()) {
			if (event.getType() == EventType.Hour) {
				marks.add(event);
			}
		}
		for (int i = 0; i < marks.size(); i++) {
			RiseSetEvent mark = marks.get(i);
			if (mark.getAltitude() > 0) {
				EventPoint point = new EventPoint();
				sky(point, mark);
				calendar.setTimeInMillis(mark.getTime());
				point.hour = calendar.get(Calendar.HOUR_OF_DAY);
				all.add(point);
				boolean climbing = i + 1 < marks.size() ? marks.get(i + 1).getAltitude() > mark.getAltitude()
						: mark.getAltitude() > marks.get(i - 1).getAltitude();
				(climbing ? rising : setting).add(point);
			}
		}
	}

	public boolean isValid() {
		return valid;
	}

	public EventPoint getNorthPoint() {
		return north;
	}

	public EventPoint getSouthPoint() {
		return south;
	}

	public EventPoint getWestPoint() {
		return west;
	}

	public EventPoint getEastPoint() {
		return east;
	}

	public EventPoint getDawnTwilightPoint() {
		return dawnTwilight;
	}

	public EventPoint getDuskTwilightPoint() {
		return duskTwilight;
	}

	public EventPoint getSunRisePoint() {
		return sunRise;
	}

	public EventPoint getSunSetPoint() {
		return sunSet;
	}

	public EventPoint getMoonRisePoint() {
		return moonRise;
	}

	public EventPoint getMoonSetPoint() {
		return moonSet;
	}

	public EventPoint getSunCurrentPoint() {
		return sunCurrent;
	}

	/** The sun's place in the sky. */
	public EventPoint getSunRingPoint() {
		return sunRing;
	}

	public EventPoint getSunProjectionPoint() {
		return sunProjection;
	}

	public EventPoint getMoonCurrentPoint() {
		return moonCurrent;
	}

	public EventPoint getMoonProjectionPoint() {
		return moonProjection;
	}

	public List<EventPoint> getSunHourPoints() {
		return sunHours;
	}

	public List<EventPoint> getSunriseHourPoints() {
		return sunriseHours;
	}

	public List<EventPoint> getSunsetHourPoints() {
		return sunsetHours;
	}

	public List<EventPoint> getMoonHourPoints() {
		return moonHours;
	}

	public List<EventPoint> getMoonriseHourPoints() {
		return moonriseHours;
	}

	public List<EventPoint> getMoonsetHourPoints() {
		return moonsetHours;
	}

	public RiseSetEvent getRiseEvent() {
		return riseEvent;
	}
}
