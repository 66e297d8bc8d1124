/*
 * Finds photo opportunities for one place over a run of days, and builds the per-place key.
 * Darkness is built once from sun, moon-position and moon-illumination events. It serves both
 * total darkness and Milky Way center visibility. Moonrises are matched separately against windows
 * around sun events, and then every kind is sorted into one list by start.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.MilkyWayCenterAltitudeProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunAltitudeProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;
import com.pririlix.sunsurveyorcore.model.BrightLimb;
import com.pririlix.sunsurveyorcore.model.SkyModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import interval.TimeEvent;
import interval.TimeInterval;

public class PhotoOpportunityUtil {
    /** How far a moonrise may lie from sunset, in days. */
    private static final double DUSK_WINDOW = 1.0 / 24.0;

    /** Names a place to about 100 m: searches and lists are kept per place under this name. */
    public static String getLocationName(double latitude, double longitude) {
        // Locale.US keeps the decimal point a period on any device, so the comma stays the only
        // separator; for example 51.50735, -0.12776 gives "51.507,-0.128".
        return String.format(Locale.US, "%.3f,%.3f", latitude, longitude);
    }

    /**
     * The opportunities of the enabled kinds from startJD on for numDays, sorted by start.
     * Darkness means the sun below its threshold and the moon down or under 1 % lit.
     */
    static List<PhotoOpportunity> findOpportunities(double lat, double lon, double startJD, int numDays,
                                                    Set<PhotoOpportunity.OpportunityType> types,
                                                    Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configs) {
        List<PhotoOpportunity> found = new ArrayList<>();
        if (types.contains(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS)
                || types.contains(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY)) {
            // Moonless time is when the moon is below the horizon or under 0.01 lit, so a set moon
            // and a near-new moon both count.
            List<TimeInterval> noMoon = TimeEvent.unionEvents(
                    TimeEvent.findEvents(new MoonPositionProvider(), startJD, numDays, lat, lon, true, TimeEvent.Direction.BELOW),
                    TimeEvent.findIlluminationEvents(startJD, numDays, 0.01, TimeEvent.Direction.BELOW));
            // The sun threshold always comes from the TOTAL_DARKNESS config, so that config must
            // be present whenever either dark kind is requested.
            List<TimeInterval> darkness = TimeEvent.intersectEventsWithIntervals(TimeEvent.findEvents(
                    new SunAltitudeProvider(configs.get(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS).getThreshold()),
                    startJD, numDays, lat, lon, true, TimeEvent.Direction.BELOW), noMoon);
            if (types.contains(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS)) {
                for (TimeInterval interval : darkness) {
                    found.add(new PhotoOpportunity(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS, interval));
                }
            }
            if (types.contains(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY)) {
                // Milky Way spans are times the center stands above its own threshold, clipped to
                // darkness.
                for (TimeInterval interval : TimeEvent.intersectEventsWithIntervals(TimeEvent.findEvents(
                        new MilkyWayCenterAltitudeProvider(configs.get(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY).getThreshold()),
                        startJD, numDays, lat, lon, true, TimeEvent.Direction.ABOVE), darkness)) {
                    PhotoOpportunity opportunity = new PhotoOpportunity(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY, interval);
                    // Band rotation is taken once, at the span's start, after converting the
                    // Julian date to epoch milliseconds.
                    opportunity.milkyWayBandRotation = SkyModel.bandRotation(lat, lon, AstronomyUtil.julianDateToMillis(interval.getStart()));
                    found.add(opportunity);
                }
            }
        }
        if (types.contains(PhotoOpportunity.OpportunityType.MOONRISE_AT_DUSK)) {
            // The threshold is a percentage and the illumination a fraction: a threshold of 25
            // gives 0.25.
            double minIllumination = configs.get(PhotoOpportunity.OpportunityType.MOONRISE_AT_DUSK).getThreshold() / 100.0;
            // Each window reaches DUSK_WINDOW (one hour) before and after a sun event, two hours
            // in all.
            List<TimeInterval> dusk = TimeEvent.intervalsAroundEvents(TimeEvent.findEvents(new SunPositionProvider(),
                    startJD, numDays, lat, lon, false, TimeEvent.Direction.ABOVE), DUSK_WINDOW, DUSK_WINDOW, false);
            for (TimeEvent rise : TimeEvent.findEvents(new MoonPositionProvider(), startJD, numDays, lat, lon, false,
                    TimeEvent.Direction.ABOVE)) {
                double jd = rise.getTime();
                double illumination = MoonUtil.getIllumination(jd);
                // Only start events pass, and only when they are bright enough and inside some
                // dusk window; a rise 90 minutes from every sun event is dropped.
                if (!rise.isStart() || illumination < minIllumination || !inAny(dusk, jd)) {
                    continue;
                }
                PhotoOpportunity opportunity = new PhotoOpportunity(PhotoOpportunity.OpportunityType.MOONRISE_AT_DUSK,
                        new TimeInterval(jd, jd + DUSK_WINDOW));
                PhotoOpportunity.MoonPhaseInfo info = new PhotoOpportunity.MoonPhaseInfo();
                info.illumination = illumination;
                info.waxing = MoonUtil.isWaxing(jd);
                // The rotation reads info.waxing, so that field must be set first.
                info.drawRotationDegrees = BrightLimb.getRotation(MoonUtil.getBrightLimbAngle(jd, lat, -lon), info.waxing);
                opportunity.moonPhaseInfo = info;
                found.add(opportunity);
            }
        }
        // The kinds were added in groups, so this sort makes the list chronological; the sort is
        // stable, so equal starts keep darkness, Milky Way, moonrise order.
        Collections.sort(found, (a, b) -> Double.compare(a.getTimeRange().getStart(), b.getTimeRange().getStart()));
        return found;
    }

    /**
     * A linear scan that stops at the first containing interval; an empty list gives false.
     */
    private static boolean inAny(List<TimeInterval> intervals, double jd) {
        for (TimeInterval interval : intervals) {
            if (interval.contains(jd)) {
                return true;
            }
        }
        return false;
    }
}
