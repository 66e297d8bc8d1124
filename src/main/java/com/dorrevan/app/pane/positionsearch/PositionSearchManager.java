/*
 * Finds the times in a configured search period when the sun, the moon or the Milky Way center
 * meets altitude, azimuth and other limits, and keeps the latest result list in one shared
 * instance. Each search method narrows the period to time intervals by combining event lists from
 * TimeEvent and TimeInterval. It then turns each remaining interval into at most one
 * PositionSearchResult and sorts and indexes the list. searchAsync decides whether to reuse cached
 * results, leave a matching task running, or cancel it and start a SearchTask on the AsyncTask
 * thread pool. The task's onPostExecute stores the results and location name, then notifies the
 * caller's SearchCallback and every registered ResultsListener.
 */
package com.dorrevan.app.pane.positionsearch;

import android.os.AsyncTask;

import com.pririlix.sunsurveyorcore.model.BrightLimb;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityUtil;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.MilkyWayCenterAltitudeProvider;
import com.dorrevan.proprietary.astronomy.provider.MilkyWayCenterPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonAltitudeProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonPositionProvider;
import com.dorrevan.proprietary.astronomy.provider.PositionProvider;
import com.dorrevan.proprietary.astronomy.provider.SunAltitudeProvider;
import com.dorrevan.proprietary.astronomy.provider.SunPositionProvider;

import interval.TimeEvent;
import interval.TimeInterval;
import logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PositionSearchManager
{
    /**
     * Per-request hooks passed to searchAsync. onPostExecute reaches the callback that started a
     * task, or any callback at once when cached results are reused. A callback passed while a
     * matching task is already running gets only onPreExecute.
     */
    public interface SearchCallback
    {
        /**
         * Callback method executed just before starting search
         */
        void onPreExecute();

        /**
         * Callback method run after search is completed.
         *
         * @param results    List containing search results
         */
        void onPostExecute(List<PositionSearchResult> results);
    }

    /**
     * Long-lived observers registered with addListener. They are told on every cache hit in
     * searchAsync, on the caller's thread, and after every completed task, from the task's
     * onPostExecute.
     */
    public interface ResultsListener
    {
        /**
         * Method called when position search results change.
         *
         * @param results    List containing search results
         */
        void onResultsChanged(List<PositionSearchResult> results);
    }

    /**
     * Created eagerly, and the constructor is private, so every search shares this one results
     * cache, task slot and listener list.
     */
    private static final PositionSearchManager INSTANCE = new PositionSearchManager();
    /**
     * Time increment in Julian days, added to a Julian date in all three azimuth scan loops. A
     * smaller value finds the moment of entering the azimuth range more precisely, but it raises
     * the number of position calculations per interval in the same proportion.
     */
    private static double azimuthStep = 0.0002291666666666667;

    /**
     * Results of the last completed task. It stays null until a task finishes, which hasResults
     * reports and getResults depends on.
     */
    private List<PositionSearchResult> results = null;

    /**
     * Most recently started task, kept so searchAsync can check its status, compare its config and
     * cancel it.
     */
    private SearchTask searchTask = null;

    /**
     * Config of the most recently started search. It is set when the task is launched, not when
     * results arrive, so it can describe a search still running.
     */
    private PositionSearchConfig config = null;

    /**
     * Place name for the observer position of the last completed search, filled in by
     * SearchTask.onPostExecute.
     */
    private String locationName = "";

    /**
     * Registered listeners; addListener keeps entries unique by equals.
     */
    private List<ResultsListener> listeners = new ArrayList<ResultsListener>();

    //------------------------------------------------------------------------------

    private static List<PositionSearchResult> searchMilkyWayCenter(PositionSearchConfig config)
    {
        // Up to three filters narrow the period: an optional dark window from sun events, an
        // optional moon condition, and the altitude window. Each filter is intersected with what
        // earlier ones left. altitudeResults stays null until the first filter runs, which is why
        // each later step checks for null before intersecting.
        List<PositionSearchResult> results = new ArrayList<PositionSearchResult>();

        // Wall-clock start, used only for the timing log below.
        long startTime = System.currentTimeMillis();
        double obsLatDeg = config.getObserverLatitude();
        double obsLonDeg = config.getObserverLongitude();
        // startJD is a Julian date, and numDays is the day count of the configured period; every
        // event search below scans numDays from startJD.
        double startJD = config.getStartDate();
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        // Used only for result samples. getPosition returns azimuth at index 0 and altitude at
        // index 1, as the setters below read them.
        PositionProvider positionProvider = new MilkyWayCenterPositionProvider();
        List<TimeInterval> altitudeResults = null;
        if (config.isDuringAstronomicalDuskDawn())
        {
            // Set-up providers for events
            SunAltitudeProvider sunProvider = new SunAltitudeProvider(-18.0);

            // Events where the sun crosses below the altitude given to its provider (-18.0); they
            // bound the dark windows.
            List<TimeEvent> sunResults = TimeEvent.findEvents(sunProvider, startJD, numDays,
                    obsLatDeg, obsLonDeg, false, TimeEvent.Direction.BELOW);

            if (config.isNoMoonVisible())
            {
                // The moon condition passes a time if either the moon-position BELOW events or the
                // illumination-below-0.01 events hold there, hence the union.
                MoonPositionProvider moonProvider = new MoonPositionProvider();
                List<TimeEvent> moonResults = TimeEvent.findEvents(moonProvider, startJD, numDays,
                        obsLatDeg, obsLonDeg, false, TimeEvent.Direction.BELOW);

                List<TimeEvent> newMoonEvents = TimeEvent
                        .findIlluminationEvents(startJD, numDays, 0.01, TimeEvent.Direction.BELOW);
                List<TimeInterval> noMoonResults = TimeEvent.unionEvents(moonResults, newMoonEvents);

                // Keep only the dark windows that also meet the moon condition.
                altitudeResults = TimeEvent.intersectEventsWithIntervals(sunResults, noMoonResults);
            }
            else
            {
                // Dark windows alone, because moon visibility is not restricted.
                altitudeResults = TimeEvent.toIntervals(sunResults);
            }
        }
        else if (config.isNoMoonVisible())
        {
            // Same moon condition as above, used on its own because dark windows were not
            // requested.
            MoonPositionProvider moonProvider = new MoonPositionProvider();
            List<TimeEvent> moonResults = TimeEvent.findEvents(moonProvider, startJD, numDays,
                    obsLatDeg, obsLonDeg, false, TimeEvent.Direction.BELOW);

            List<TimeEvent> newMoonEvents = TimeEvent
                    .findIlluminationEvents(startJD, numDays, 0.01, TimeEvent.Direction.BELOW);
            altitudeResults = TimeEvent.unionEvents(moonResults, newMoonEvents);
        }

        // See if altitude constraint passed
        if (config.getAltitudeMax() == 90)
        {
            // Calculate time windows where Milky Way Center is above constraint
            List<TimeEvent> events = TimeEvent.findEvents(
                    new MilkyWayCenterAltitudeProvider(config.getAltitudeMin()), startJD, numDays,
                    obsLatDeg, obsLonDeg, false, TimeEvent.Direction.ABOVE);

            // A maximum of 90 needs only the lower bound. The result is intersected with earlier
            // filters if any ran; otherwise the events alone become the intervals.
            if (altitudeResults != null)
            {
                altitudeResults = TimeEvent.intersectEventsWithIntervals(events, altitudeResults);
            }
            else
            {
                altitudeResults = TimeEvent.toIntervals(events);
            }
        }
        else
        {
            // Calculate intervals where Milky Way center is above minimum
            // altitude
            List<TimeEvent> minResults = TimeEvent.findEvents(
                    new MilkyWayCenterAltitudeProvider(config.getAltitudeMin()), startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.ABOVE);

            // Calculate intervals where the Milky Way center is below maximum
            // altitude
            List<TimeEvent> maxResults = TimeEvent.findEvents(
                    new MilkyWayCenterAltitudeProvider(config.getAltitudeMax()), startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.BELOW);

            // Otherwise altitude must lie between min and max. For example, min 10 and max 40
            // keeps only the times above 10 and below 40.
            List<TimeInterval> originalResults = TimeEvent.intersectEvents(minResults, maxResults);

            if (altitudeResults != null)
            {
                // originalResults is already an interval list, so the interval-with-interval
                // intersect is used here rather than the event form.
                altitudeResults = TimeInterval.intersect(originalResults, altitudeResults);
            }
            else
            {
                altitudeResults = originalResults;
            }
        }

        // Output results
        double[] milkyWayPosition;
        double startTimeJD, intervalStart, intervalEnd;

        // With an azimuth range, each interval is scanned from its start in azimuthStep
        // increments, and only the first sample inside the range is reported. Without a range,
        // each interval's start is reported directly.
        if (config.isAzimuthSearched())
        {
            double step = azimuthStep;

            TimeInterval interval;
            // Checked against the provider azimuth, shifted by magnetic declination only when true
            // north is not in use.
            TimeInterval azimuthInterval = TimeInterval.ofRange(
                    config.getAzimuthMin(), config.getAzimuthMax());

            // altitudeResults is non-null here because both altitude branches above assign it.
            for (Iterator<TimeInterval> it = altitudeResults.iterator(); it
                    .hasNext(); )
            {
                interval = it.next();
                intervalStart = interval.getStart();
                intervalEnd = interval.getEnd();

                // The loop stops before intervalEnd, so an interval shorter than one step is
                // sampled only at its start.
                for (startTimeJD = intervalStart; startTimeJD < intervalEnd; startTimeJD += step)
                {
                    // Calculate position of Milky Way center relative to true north
                    milkyWayPosition = positionProvider.getPosition(startTimeJD,
                            obsLatDeg, -obsLonDeg);

                    // Adjust for magnetic declination
                    if (azimuthInterval
                            .contains(AstronomyUtil
                                    .normalizeDegrees(milkyWayPosition[0]
                                            - (config
                                            .isUsingTrueNorth() ? 0 : config
                                            .getMagneticDeclination()))))
                    {
                        // The stored azimuth always subtracts declination, while trueAzimuth keeps
                        // the provider value. For example, a provider azimuth of 5 and a
                        // declination of 10 gives -5 before normalization.
                        double az = milkyWayPosition[0]
                                - config.getMagneticDeclination();
                        double trueAzimuth = milkyWayPosition[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(AstronomyUtil
                                .normalizeDegrees(az));
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(milkyWayPosition[1]);
                        result.setTimeJD(startTimeJD);
                        result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));
                        result.setSearchType(config.getSearchType());
                        results.add(result);

                        // Stop at the first match, so each interval yields at most one result and
                        // later samples in it are skipped.
                        break;
                    }
                }
            }
        }
        else
        {
            // Without an azimuth range, every interval yields exactly one result at its start
            // time.
            for (Iterator<TimeInterval> it = altitudeResults.iterator(); it
                    .hasNext(); )
            {
                TimeInterval interval = it.next();
                // Position calls take the negated longitude, while the findEvents calls above take
                // obsLonDeg unchanged; keep that pairing when adding calls.
                startTimeJD = interval.getStart();

                // Calculate position of Milky Way center relative to true north
                milkyWayPosition = positionProvider.getPosition(startTimeJD,
                        obsLatDeg, -obsLonDeg);

                // Adjust for magnetic declination
                double az = milkyWayPosition[0]
                        - config.getMagneticDeclination();

                double trueAzimuth = milkyWayPosition[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(AstronomyUtil
                        .normalizeDegrees(az));
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(milkyWayPosition[1]);
                result.setTimeJD(startTimeJD);
                result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));
                result.setSearchType(config.getSearchType());
                results.add(result);
            }
        }

        AppLog
                .log("doSunSearch(): time: "
                        + (System.currentTimeMillis() - startTime) + " ms results: "
                        + results.size());

        // Sort results
        Collections.sort(results);
        // After sorting by PositionSearchResult's natural order, indexes are renumbered from 0, so
        // each result's index matches its list position.
        int index = 0;
        for (PositionSearchResult result : results)
        {
            result.setIndex(index);
            index++;
        }

        return results;
    }

    //------------------------------------------------------------------------------

    private static List<PositionSearchResult> searchMoon(PositionSearchConfig config)
    {
        // The moon search narrows the period by altitude, then by an optional illumination range,
        // then by optional windows around sunrise and sunset. Each remaining interval gives one
        // result, which also carries illumination, waxing state and bright-limb rotation.
        List<PositionSearchResult> results = new ArrayList<PositionSearchResult>();

        long startTime = System.currentTimeMillis();
        double obsLatDeg = config.getObserverLatitude();
        double obsLonDeg = config.getObserverLongitude();
        double startJD = config.getStartDate();
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        // Reassigned between the min and max searches, so each findEvents call gets a provider
        // built for its own bound.
        MoonAltitudeProvider provider = null;
        List<TimeEvent> events = null;
        List<TimeInterval> altitudeResults = null;
        List<TimeInterval> illuminationResults = null;

        // *** Calculate Altitude results

        // See if altitude constraint passed
        if (config.getAltitudeMax() == 90)
        {
            // Calculate time windows where moon is above constraint
            provider = new MoonAltitudeProvider(
                    config.getAltitudeMin());
            // A maximum of 90 means only the above-min events matter.
            events = TimeEvent.findEvents(provider, startJD, numDays, obsLatDeg,
                    obsLonDeg, true, TimeEvent.Direction.ABOVE);
            altitudeResults = TimeEvent.toIntervals(events);
        }
        else
        {
            // Calculate intervals where moon is above minimum altitude
            provider = new MoonAltitudeProvider(
                    config.getAltitudeMin());
            List<TimeEvent> minEvents = TimeEvent.findEvents(provider, startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.ABOVE);

            // Calculate intervals where the moon is below maximum altitude
            provider = new MoonAltitudeProvider(
                    config.getAltitudeMax());
            List<TimeEvent> maxEvents = TimeEvent.findEvents(provider, startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.BELOW);

            // Otherwise the above-min and below-max events are intersected into the altitude
            // window.
            altitudeResults = TimeEvent.intersectEvents(minEvents, maxEvents);
        }

        // *** Calculate Illumination results
        if (config.isIlluminationSearched())
        {
            List<TimeInterval> moonIlluminationResults;

            // A maximum of 100 puts no upper limit on illumination, so only the lower bound is
            // searched in that case.
            if (config.getIlluminationMax() != 100)
            {
                // Percent settings become fractions, e.g. 25 → 0.25.
                List<TimeEvent> belowMaxEvents = TimeEvent
                        .findIlluminationEvents(startJD, numDays,
                                config.getIlluminationMax() / 100.0,
                                TimeEvent.Direction.BELOW);

                // For example, min 25 and max 75 become 0.25 and 0.75, and only times whose
                // illumination lies between them are kept.
                List<TimeEvent> aboveMinEvents = TimeEvent
                        .findIlluminationEvents(startJD, numDays,
                                config.getIlluminationMin() / 100.0,
                                TimeEvent.Direction.ABOVE);

                moonIlluminationResults = TimeEvent.intersectEvents(
                        belowMaxEvents, aboveMinEvents);
            }
            else
            {
                // Only the lower bound applies.
                List<TimeEvent> illuminationEvents = TimeEvent
                        .findIlluminationEvents(startJD, numDays,
                                config.getIlluminationMin() / 100.0,
                                TimeEvent.Direction.ABOVE);

                moonIlluminationResults = TimeEvent.toIntervals(illuminationEvents);
            }

            // Combine illumination results with altitude results
            illuminationResults = TimeInterval.intersect(moonIlluminationResults,
                    altitudeResults);
        }
        else
        {
            // Without an illumination filter the altitude intervals pass through unchanged.
            illuminationResults = altitudeResults;
        }

        // *** Calculate Sun Rise or Sun Set results
        List<TimeInterval> sunRiseResults = null;
        List<TimeInterval> sunSetResults = null;
        // Computed once and shared when either sunrise or sunset search is on. It stays null
        // otherwise, and intervalsAroundEvents is only called when it is set.
        List<TimeEvent> sunEvents = null;

        // Sun events can be reused for either sunrise or sunset
        if (config.isSunsetSearched() || config.isSunriseSearched())
        {
            SunPositionProvider sunProvider = new SunPositionProvider();
            sunEvents = TimeEvent.findEvents(sunProvider, startJD, numDays,
                    obsLatDeg, obsLonDeg, false, TimeEvent.Direction.ABOVE);
        }

        if (config.isSunriseSearched())
        {
            // Minutes become day fractions for Julian-date arithmetic: 30 minutes gives 30 / 60 /
            // 24 ≈ 0.0208 days. The last flag is true here and false in the sunset call.
            sunRiseResults = TimeEvent.intervalsAroundEvents(sunEvents,
                    config.getSunriseAfterMinutes() / 60.0 / 24.0,
                    config.getSunriseBeforeMinutes() / 60.0 / 24.0, true);
        }

        if (config.isSunsetSearched())
        {
            sunSetResults = TimeEvent.intervalsAroundEvents(sunEvents,
                    config.getSunsetAfterMinutes() / 60.0 / 24.0,
                    config.getSunsetBeforeMinutes() / 60.0 / 24.0, false);
        }

        List<TimeInterval> sunResults = null;
        if (sunRiseResults != null)
        {
            if (sunSetResults != null)
            {
                // With both options on, the sunrise and sunset intersections are appended into one
                // list, which is not in time order; the final sort of the results restores an
                // order.
                sunResults = TimeInterval.intersect(illuminationResults,
                        sunRiseResults);

                sunResults.addAll(TimeInterval.intersect(illuminationResults,
                        sunSetResults));
            }
            else
            {
                sunResults = TimeInterval.intersect(illuminationResults,
                        sunRiseResults);
            }
        }
        else if (sunSetResults != null)
        {
            // Sunset windows only.
            sunResults = TimeInterval.intersect(illuminationResults, sunSetResults);
        }
        else
        {
            // Default case - user has neither sunrise or sunset options enabled
            sunResults = illuminationResults;
        }

        // Moon positions come from this provider, while the altitude filtering above used
        // MoonAltitudeProvider.
        PositionProvider moonPositionProvider = new MoonPositionProvider();

        double step;
        double startTimeJD;
        double intervalEnd, intervalStart;
        double[] moonPosition;

        // Same first-match azimuth scan as in the other searches, over the intervals left after
        // the sun filter.
        if (config.isAzimuthSearched())
        {
            step = azimuthStep;
            TimeInterval interval;
            TimeInterval azimuthInterval = TimeInterval.ofRange(
                    config.getAzimuthMin(), config.getAzimuthMax());

            // sunResults is non-null here: every branch above assigns it, at least to
            // illuminationResults.
            for (Iterator<TimeInterval> it = sunResults.iterator(); it
                    .hasNext(); )
            {
                interval = it.next();

                intervalStart = interval.getStart();
                intervalEnd = interval.getEnd();
                for (startTimeJD = intervalStart; startTimeJD < intervalEnd; startTimeJD += step)
                {
                    // Calculate position of moon relative to true north
                    moonPosition = moonPositionProvider
                            .getPosition(startTimeJD, obsLatDeg,
                                    -obsLonDeg);

                    // Adjust for magnetic declination
                    if (azimuthInterval
                            .contains(AstronomyUtil
                                    .normalizeDegrees(moonPosition[0]
                                            - (config
                                            .isUsingTrueNorth() ? 0 : config
                                            .getMagneticDeclination()))))
                    {

                        double az = moonPosition[0]
                                - config.getMagneticDeclination();
                        double trueAzimuth = moonPosition[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(AstronomyUtil
                                .normalizeDegrees(az));
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(moonPosition[1]);
                        result.setTimeJD(startTimeJD);
                        result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));

                        // Illumination is stored as MoonUtil returns it, with no conversion,
                        // unlike the percent settings divided by 100 above.
                        double illumination = MoonUtil
                                .getIllumination(startTimeJD);
                        result.setIllumination(illumination);

                        boolean waxing = MoonUtil.isWaxing(startTimeJD);
                        // The bright-limb angle also takes the negated longitude, like
                        // getPosition; BrightLimb.getRotation combines it with the waxing flag.
                        result.setBrightLimbRotation(BrightLimb.getRotation(MoonUtil.getBrightLimbAngle(startTimeJD, obsLatDeg, -obsLonDeg), waxing));
                        result.setWaxing(waxing);
                        result.setSearchType(config.getSearchType());
                        results.add(result);

                        // First match only, one result per interval.
                        break;
                    }
                }
            }
        }
        else
        {
            // Without an azimuth range, each interval gives one result at its start.
            for (Iterator<TimeInterval> it = sunResults.iterator(); it
                    .hasNext(); )
            {
                TimeInterval interval = it.next();
                startTimeJD = interval.getStart();

                // Calculate position of moon relative to true north
                moonPosition = moonPositionProvider.getPosition(startTimeJD,
                        obsLatDeg, -obsLonDeg);

                // Adjust for magnetic declination
                double az = moonPosition[0]
                        - config.getMagneticDeclination();
                double trueAzimuth = moonPosition[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(AstronomyUtil
                        .normalizeDegrees(az));
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(moonPosition[1]);
                result.setTimeJD(startTimeJD);
                result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));

                double illumination = MoonUtil.getIllumination(startTimeJD);
                result.setIllumination(illumination);

                boolean waxing = MoonUtil.isWaxing(startTimeJD);
                // Same rotation calculation as in the azimuth branch, at the interval start.
                result.setBrightLimbRotation(BrightLimb.getRotation(MoonUtil.getBrightLimbAngle(startTimeJD, obsLatDeg, -obsLonDeg), waxing));
                result.setWaxing(waxing);
                result.setSearchType(config.getSearchType());
                results.add(result);
            }
        }

        AppLog
                .log("doMoonSearch(): time: "
                        + (System.currentTimeMillis() - startTime) + " ms results: "
                        + results.size());

        // Sort results
        Collections.sort(results);
        // Indexes follow the sorted order, starting at 0.
        int index = 0;
        for (PositionSearchResult result : results)
        {
            result.setIndex(index);
            index++;
        }

        return results;
    }

    //------------------------------------------------------------------------------

    private static List<PositionSearchResult> searchSun(PositionSearchConfig config)
    {
        // The sun search applies only the altitude window and the optional azimuth scan; there are
        // no darkness or moon conditions.
        List<PositionSearchResult> results = new ArrayList<PositionSearchResult>();

        long startTime = System.currentTimeMillis();
        double obsLatDeg = config.getObserverLatitude();
        double obsLonDeg = config.getObserverLongitude();
        double startJD = config.getStartDate();
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        // Reassigned between bounds so each findEvents call has its own threshold.
        SunAltitudeProvider provider = null;
        List<TimeEvent> events = null;
        List<TimeInterval> altitudeResults = null;

        // See if altitude constraint passed
        if (config.getAltitudeMax() == 90)
        {
            // Calculate time windows where Sun is above constraint
            provider = new SunAltitudeProvider(
                    config.getAltitudeMin());
            // A maximum of 90 needs only the above-min events.
            events = TimeEvent.findEvents(provider, startJD, numDays, obsLatDeg,
                    obsLonDeg, true, TimeEvent.Direction.ABOVE);
            altitudeResults = TimeEvent.toIntervals(events);
        }
        else
        {
            // Calculate intervals where Sun is above minimum altitude
            provider = new SunAltitudeProvider(
                    config.getAltitudeMin());
            List<TimeEvent> minEvents = TimeEvent.findEvents(provider, startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.ABOVE);

            // Calculate intervals where the Sun is below maximum altitude
            provider = new SunAltitudeProvider(
                    config.getAltitudeMax());
            List<TimeEvent> maxEvents = TimeEvent.findEvents(provider, startJD, numDays,
                    obsLatDeg, obsLonDeg, true, TimeEvent.Direction.BELOW);

            // Otherwise altitude must lie between min and max.
            altitudeResults = TimeEvent.intersectEvents(minEvents, maxEvents);
        }

        // Provider for result samples; index 0 is azimuth and index 1 is altitude.
        PositionProvider sunPositionProvider = new SunPositionProvider();

        // Output results
        if (config.isAzimuthSearched())
        {
            // Iterate over constrained list of intervals at max precision
            TimeInterval azimuthInterval = TimeInterval.ofRange(
                    config.getAzimuthMin(), config.getAzimuthMax());

            // Every sample is a Julian date, advanced by the shared step.
            double step = azimuthStep;
            for (Iterator<TimeInterval> it = altitudeResults.iterator(); it
                    .hasNext(); )
            {
                TimeInterval interval = it.next();
                double intervalStart = interval.getStart();
                double intervalEnd = interval.getEnd();

                // Ends before intervalEnd; the first sample is always the interval start.
                for (double startTimeJD = intervalStart; startTimeJD < intervalEnd; startTimeJD += step)
                {
                    // Calculate position of sun relative to true north
                    double[] sunPosition = sunPositionProvider.getPosition(
                            startTimeJD, obsLatDeg, -obsLonDeg);

                    if (azimuthInterval
                            .contains(AstronomyUtil
                                    .normalizeDegrees(sunPosition[0]
                                            - (config
                                            .isUsingTrueNorth() ? 0 : config
                                            .getMagneticDeclination()))))
                    {
                        // Declination is subtracted here regardless of the true-north setting used
                        // in the range check above.
                        double az = sunPosition[0] - config.getMagneticDeclination();
                        double trueAzimuth = sunPosition[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(AstronomyUtil.normalizeDegrees(az));
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(sunPosition[1]);
                        result.setTimeJD(startTimeJD);
                        result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));
                        result.setSearchType(config.getSearchType());
                        results.add(result);

                        // First match found for interval
                        break;
                    }
                }
            }
        }
        else
        {

            // One result per interval at its start when no azimuth range is given.
            for (Iterator<TimeInterval> it = altitudeResults.iterator(); it
                    .hasNext(); )
            {
                TimeInterval interval = it.next();
                // Like the other searches, the position call uses the negated longitude.
                double startTimeJD = interval.getStart();

                // Calculate position of sun relative to true north
                double[] sunPosition = sunPositionProvider.getPosition(startTimeJD, obsLatDeg,
                        -obsLonDeg);

                double az = sunPosition[0] - config.getMagneticDeclination();
                double trueAzimuth = sunPosition[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(AstronomyUtil
                        .normalizeDegrees(az));
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(sunPosition[1]);
                result.setTimeJD(startTimeJD);
                result.setTimeMillis(AstronomyUtil.julianDateToMillis(startTimeJD));
                result.setSearchType(config.getSearchType());
                results.add(result);
            }
        }

        AppLog
                .log("doSunSearch(): time: "
                        + (System.currentTimeMillis() - startTime) + " ms results: "
                        + results.size());

        // Sort results
        Collections.sort(results);

        // Indexes are renumbered after sorting so they match list positions.
        int index = 0;
        for (PositionSearchResult result : results)
        {
            result.setIndex(index);
            index++;
        }

        return results;
    }

    /**
     * Private so that getInstance is the only way to reach the manager.
     */
    private PositionSearchManager()
    {
    }

    /**
     * Retrieves the singleton instance of the PositionSearchManager
     *
     * @return Manager instance
     */
    public static PositionSearchManager getInstance()
    {
        // Same instance on every call, created when the class loads.
        return INSTANCE;
    }

    /**
     * contains uses equals, so a listener equal to one already registered is ignored and is never
     * notified twice.
     */
    public void addListener(ResultsListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    /**
     * May be null before the first searchAsync, and may belong to a search that is still running.
     */
    public PositionSearchConfig getConfig()
    {
        return config;
    }

    public List<PositionSearchResult> getResults()
    {
        // Callers get a new list, so changes to it do not touch the cache; the elements themselves
        // are shared. results must be non-null, because addAll throws NullPointerException on
        // null, so check hasResults first.
        List<PositionSearchResult> copy = new ArrayList<PositionSearchResult>();
        copy.addAll(results);
        return copy;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public boolean hasResults()
    {
        // True once any task has completed, even when it found zero results.
        return results != null;
    }

    public void removeListener(ResultsListener listener)
    {
        // Removes the first entry equal to the given listener; an unregistered listener is
        // ignored.
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    /**
     * Launches an async task for a position search with the given config. The callback handles
     * UI updates related to the search task and receives the result list when the search is
     * finished.
     * <p/>
     * If the running task was started with a config other than the requested one, it is
     * cancelled and a new task is started.
     *
     * @param config   Criteria for the search
     * @param callback Callbacks for search execution
     */
    public void searchAsync(PositionSearchConfig config, SearchCallback callback)
    {
        // A cache hit needs an equal config and a non-empty list, so an empty result always
        // triggers a new search. Callbacks and listeners then run at once on the caller's thread,
        // before the method returns.
        if (config.equals(this.config) && results != null
                && !results.isEmpty())
        {
            AppLog
                    .log("PositionSearchManager.searchAsync(): cached config/results!");
            callback.onPreExecute();
            callback.onPostExecute(results);

            // Notify listeners
            for (ResultsListener listener : listeners)
            {
                listener.onResultsChanged(results);
            }

            return;
        }

        boolean doSearch = false;
        // Any status other than FINISHED means the task is pending or running.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            if (!config.equals(searchTask.getConfig()))
            {
                AppLog
                        .log("PositionSearchManager.searchAsync(): got new config, cancelling existing task!");
                // A cancelled AsyncTask does not run onPostExecute, so the old task's results
                // never replace the cache or reach its callback.
                searchTask.cancel(true);
                doSearch = true;
            }
            else
            {
                // Existing search matches config; just update UI with the
                // current status of the operation
                AppLog
                        .log("PositionSearchManager.searchAsync(): existing search running; running callback.onPreExecute()");
                // This callback gets no onPostExecute from the running task; those results go to
                // the task's own callback and to the listeners.
                callback.onPreExecute();
            }
        }
        else
        {
            AppLog
                    .log("PositionSearchManager.searchAsync(): new search!");

            // No task yet, or the previous one has finished.
            doSearch = true;
        }

        if (doSearch)
        {
            // executeOnExecutor returns the same task, which is why the cast holds. The thread
            // pool lets it run alongside other AsyncTasks, including one just cancelled.
            this.searchTask = (SearchTask) new SearchTask(config, callback).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            // Recorded at launch, before results exist.
            this.config = config;
        }
    }

    /**
     * Helper class that executes the desired search in an AsyncTask
     */
    private class SearchTask extends AsyncTask<Void, Void, List<PositionSearchResult>>
    {
        /**
         * Kept so searchAsync can compare a new request with the running one.
         */
        private PositionSearchConfig config;

        /**
         * The callback of the searchAsync call that started this task; only it receives this
         * task's callbacks.
         */
        private SearchCallback callback;

        public SearchTask(PositionSearchConfig config, SearchCallback callback)
        {
            this.config = config;
            this.callback = callback;
        }

        @Override
        protected List<PositionSearchResult> doInBackground(Void... params)
        {
            AppLog
                    .log("PositionSearchAsyncTask: task: doInBackground...");

            // Runs on a background thread. The default branch handles every search type other than
            // MOON and MILKY_WAY_CENTER.
            switch (config.getSearchType())
            {
                case MOON:
                    return searchMoon(config);
                case MILKY_WAY_CENTER:
                    return searchMilkyWayCenter(config);
                default:
                    return searchSun(config);
            }
        }

        /**
         * Gets the config used to perform the search
         *
         * @return Search criteria
         */
        public PositionSearchConfig getConfig()
        {
            return config;
        }

        @Override
        protected void onPostExecute(List<PositionSearchResult> results)
        {
            super.onPostExecute(results);

            // results is non-null here, because each search method returns a new list even when it
            // is empty.
            AppLog
                    .log("PositionSearchAsyncTask: task: onPostExecute...size: " + results.size());

            // Stored with its place before callbacks and listeners run, so getResults(),
            // hasResults() and getLocationName() called from them already see the new search.
            // AsyncTask runs this method on the main thread.
            PositionSearchManager.this.results = results;
            locationName = PhotoOpportunityUtil.getLocationName(
                    config.getObserverLatitude(), config.getObserverLongitude());

            callback.onPostExecute(results);

            // Notify listeners
            for (ResultsListener listener : listeners)
            {
                listener.onResultsChanged(results);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            AppLog
                    .log("PositionSearchAsyncTask: task: onPreExecute...");

            // AsyncTask calls this on the main thread before doInBackground starts, so the
            // callback can update the UI directly.
            callback.onPreExecute();
        }

    }

}
