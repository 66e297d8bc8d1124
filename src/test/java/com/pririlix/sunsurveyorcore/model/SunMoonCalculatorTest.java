/*
 * Checks SunMoonCalculator's sun and moon tables against almanac figures for fixed sites and local
 * times. It also checks the table states for days with no sunrise, sunset or moonrise. Each case
 * goes through compute, which sets the singleton's zone, then its location and time, and returns
 * its current data. at turns a wall-clock string in a named zone into epoch milliseconds. Event
 * times are compared within two minutes and must not be marked absent.
 */
package com.pririlix.sunsurveyorcore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Tables against published almanac values, and the no-event branches the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class SunMoonCalculatorTest {
    private static final long MINUTE = 60000L;

    static long at(String zone, String when) throws Exception {
        // The formatter's zone decides which instant the wall-clock string maps to, so the same
        // string gives different instants in different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.parse(when).getTime();
    }

    static SunMoonCalculator.Data compute(double lat, double lon, String zone, String when) throws Exception {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        SunMoonCalculator calculator = SunMoonCalculator.getInstance();
        // Zone first, then location and time: the order every case here uses.
        calculator.setTimeZone(TimeZone.getTimeZone(zone));
        calculator.setLocationAndTime(location, at(zone, when));
        return calculator.getCurrentData();
    }

    static void assertNear(long expected, RiseSetEvent event) {
        // An absent event has no time worth comparing, so absence is checked first.
        assertFalse(event.absent);
        // The tolerance is two minutes, 120000 ms.
        assertEquals(expected, event.getTime(), 2 * MINUTE);
    }

    @Test
    public void sunAndMoonMatchTheAlmanac() throws Exception {
        // London, summer solstice 2024: sunrise 04:43, sunset 21:21 BST, noon elevation 61.93.
        RiseSetTable sun = compute(51.5074, -0.1278, "Europe/London", "2024-06-21 12:00").getSunTable();
        assertEquals(RiseSetState.StateNormal, sun.getState());
        assertNear(at("Europe/London", "2024-06-21 04:43"), sun.getEvent(EventType.Sunrise));
        assertNear(at("Europe/London", "2024-06-21 21:21"), sun.getEvent(EventType.Sunset));
        assertEquals(61.93, sun.getEvent(EventType.SolarNoon).getAltitude(), 0.1);
        // At London's summer solstice the sun never gets 18 degrees below the horizon, so
        // astronomical dusk is absent.
        assertTrue(sun.getEvent(EventType.DuskAstronomical).absent);
        // New York, winter solstice 2024: 07:16 and 16:32 EST, noon elevation 25.85.
        sun = compute(40.7128, -74.0060, "America/New_York", "2024-12-21 12:00").getSunTable();
        assertNear(at("America/New_York", "2024-12-21 07:16"), sun.getEvent(EventType.Sunrise));
        assertNear(at("America/New_York", "2024-12-21 16:32"), sun.getEvent(EventType.Sunset));
        assertEquals(25.85, sun.getEvent(EventType.SolarNoon).getAltitude(), 0.1);
        // Golden hour ends at +6 degrees, blue hour spans -6 to -4 degrees.
        assertEquals(6.0, sun.getEvent(EventType.GoldenHourMorningEnd).getAltitude(), 0.01);
        assertEquals(-4.0, sun.getEvent(EventType.BlueHourEveningBegin).getAltitude(), 0.01);
        // Bondi, 5 January 2027: astronomical dawn 04:07 and dusk 21:52 AEDT, at -18 degrees and not
        // below, where the tables that stop at astronomical twilight would drop them.
        sun = compute(-33.89, 151.27, "Australia/Sydney", "2027-01-05 12:00").getSunTable();
        assertNear(at("Australia/Sydney", "2027-01-05 04:07"), sun.getEvent(EventType.DawnAstronomical));
        assertNear(at("Australia/Sydney", "2027-01-05 21:52"), sun.getEvent(EventType.DuskAstronomical));
        assertTrue(sun.getEvent(EventType.DawnAstronomical).getAltitude() >= -18f);
        assertTrue(sun.getEvent(EventType.DuskAstronomical).getAltitude() >= -18f);
        // Full moon of 2024-08-19 at 18:26 UTC, the first full moon after the 10th.
        RiseSetTable moon = compute(51.5074, -0.1278, "UTC", "2024-08-10 00:00").getMoonTable();
        // Checks the first FullMoon event in the table: its time within one hour, and an
        // illumination above 0.99.
        for (RiseSetEvent event : moon.getEvents()) {
            if (event.getType() == EventType.FullMoon) {
                assertEquals(at("UTC", "2024-08-19 18:26"), event.getTime(), 60 * MINUTE);
                assertTrue(event.getIllumination() > 0.99);
                break;
            }
        }
    }

    @Test
    public void polarDaysAndNightsHaveNoRiseOrSet() throws Exception {
        // At 69.65 degrees north, beyond the Arctic Circle, the sun stays up through the June
        // solstice and stays down through the December one.
        RiseSetTable sun = compute(69.6492, 18.9553, "Europe/Oslo", "2024-06-21 12:00").getSunTable();
        assertEquals(RiseSetState.StateAlwaysAbove, sun.getState());
        assertTrue(sun.getEvent(EventType.Sunrise).absent);
        // In the always-above state, zero hours and zero minutes format as a full day, 24h 00m.
        assertEquals("24h 00m", FormatUtil.formatDayLength(0, 0, sun.getState()).toString());
        sun = compute(69.6492, 18.9553, "Europe/Oslo", "2024-12-21 12:00").getSunTable();
        assertEquals(RiseSetState.StateAlwaysBelow, sun.getState());
        assertTrue(sun.getEvent(EventType.Sunset).absent);
    }

    @Test
    public void aDayWithoutMoonriseKeepsItsMoonset() throws Exception {
        // Counts the month's days with no moonrise at London. The moon rises about 50 minutes
        // later each day, so at least one day skips it. Each such day must have the StateNoRise
        // state and still keep its moonset.
        int found = 0;
        for (int day = 1; day <= 30; day++) {
            RiseSetTable moon = compute(51.5074, -0.1278, "Europe/London", String.format("2024-09-%02d 12:00", day)).getMoonTable();
            if (moon.getEvent(EventType.Moonrise).absent) {
                found++;
                assertEquals(RiseSetState.StateNoRise, moon.getState());
                assertFalse(moon.getEvent(EventType.Moonset).absent);
            }
        }
        assertTrue(found > 0);
    }
}
