/*
 * Places each home-screen widget on Robolectric's widget host, runs DorreVanWidgetService on the
 * intent the provider started, and compares the drawn views with times and angles from
 * SunMoonCalculator's current data. The clock, the default time zone and the location permissions
 * are fixed before each test. Most tests also set a passive last-known location near Rome. The
 * helpers chain: draw sets the location, place creates the widget, run starts the service and
 * waits for it, and the host returns the drawn view. Other tests fire the service's alarms, switch
 * providers off or swap in a geocoder shadow to reach the no-location, midnight and geocoding
 * paths.
 */
package com.pririlix.dorrevan.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlix.dorrevan.MainMenu;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Widgets placed on the host and drawn by DorreVanWidgetService for Rome on 21 June 2024 at noon.
 * That day the moon sets in the morning and rises in the evening, so each moon widget puts moonset
 * in its top slot (the views named for moonrise).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Epoch milliseconds for the tests' reference noon; the alarm times below are offsets from it.
     */
    public static final long NOON = 1718964000000L; // 2024-06-21 12:00 in Rome
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager host = AppWidgetManager.getInstance(app);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Saved default zone, put back in tearDown so the Rome zone does not leak into other test
     * classes.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // Pins the clock that System.currentTimeMillis and the alarm times read.
        SystemClock.setCurrentTimeMillis(NOON);
        // Both location permissions are granted so the service can read and request locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Public and static so other test classes can set the same place; the location is stamped with
     * the pinned clock time.
     */
    public static void atRome(LocationManager locations) {
        Location rome = new Location(LocationManager.PASSIVE_PROVIDER);
        rome.setLatitude(41.9);
        rome.setLongitude(12.5);
        rome.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, rome);
    }

    /** The host places the widget (its provider queues it and starts the service) and knows its provider. */
    public static int place(AppWidgetManager host, Class<? extends AppWidgetProvider> provider, int layout) {
        // The info is registered separately after createWidget, so that lookups by this id find
        // the provider's component.
        int id = shadowOf(host).createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        shadowOf(host).putWidgetInfo(id, info);
        return id;
    }

    /** Runs the service on the intent that started it, until its worker stops it. */
    private void run(Intent start) throws InterruptedException {
        DorreVanWidgetService service = Robolectric.buildService(DorreVanWidgetService.class, start).create().startCommand(0, 1).get();
        // Polls every 10 ms, up to 2000 times, about 20 s in all, for the worker to stop the
        // service; the assertion fails the test if it never does.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Sets the location first, so it is already known when placing the widget starts the service.
     */
    private View draw(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        atRome(locations);
        int id = place(host, provider, layout);
        run(shadowOf(app).getNextStartedService());
        return shadowOf(host).getViewFor(id);
    }

    public static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Reads the expected event from the calculator singleton's current data after the service has
     * run for the pinned time and place.
     */
    private RiseSetEvent event(EventType type) {
        SunMoonCalculator.Data data = SunMoonCalculator.getInstance().getCurrentData();
        // EventType lists the moon's events from CurrentMoon on.
        RiseSetTable table = type.compareTo(EventType.CurrentMoon) >= 0 ? data.getMoonTable() : data.getSunTable();
        return table.getEvent(type);
    }

    /**
     * Puts the event's epoch time into a Time in the default zone, which setUp made Rome, for the
     * formatting helpers.
     */
    private Time at(EventType type) {
        Time time = new Time(Time.getCurrentTimezone());
        time.set(event(type).getTime());
        return time;
    }

    private String time(EventType type) {
        return FormatUtil.formatTime(app, at(type)).toString();
    }

    @Test
    public void sunWidgetShowsTheDaysSunForThePlace() throws Exception {
        View widget = draw(SunWidget.class, R.layout.widget_sun_2x3_layout);
        // The title shows latitude and longitude joined by a comma and a space.
        assertEquals("41.9, 12.5", text(widget, R.id.text_title));
        assertEquals(time(EventType.Sunrise), text(widget, R.id.text_sunrise));
        assertEquals(FormatUtil.formatAngle(event(EventType.Sunrise).getTrueAzimuth()), text(widget, R.id.text_sunrise_angle));
        // The evening blue hour is drawn as its begin and end times joined by a spaced hyphen.
        assertEquals(time(EventType.BlueHourEveningBegin) + " - " + time(EventType.BlueHourEveningEnd), text(widget, R.id.text_blue_hour_evening));
    }

    @Test
    public void sun2x2ShowsSunsetAndNoon() throws Exception {
        View widget = draw(Sun2x2Widget.class, R.layout.widget_sun_2x2_layout);
        RiseSetEvent noon = event(EventType.SolarNoon);
        assertEquals(time(EventType.Sunset), text(widget, R.id.text_sunset));
        // Noon shows the azimuth, then the altitude, each through formatAngle.
        assertEquals(FormatUtil.formatAngle(noon.getTrueAzimuth()) + ", " + FormatUtil.formatAngle(noon.getAltitude()), text(widget, R.id.text_sun_noon_angle));
        // A southern noon just short of north shows as 0, not 360.
        assertEquals("0.0\u00b0", FormatUtil.formatAngle(359.97));
    }

    @Test
    public void sun1x1ShowsSunriseAndSunset() throws Exception {
        View widget = draw(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout);
        assertEquals(time(EventType.Sunrise), text(widget, R.id.text_sunrise));
        assertEquals(time(EventType.Sunset), text(widget, R.id.text_sunset));
    }

    @Test
    public void sunMoon1x1PutsTheEarlierMoonEventOnTop() throws Exception {
        View widget = draw(SunMoon1x1Widget.class, R.layout.widget_sun_moon_1x1_layout);
        // Only the moon rows swap; the sun slot still shows sunrise.
        assertEquals(time(EventType.Moonset), text(widget, R.id.text_moonrise));
        assertEquals(time(EventType.Moonrise), text(widget, R.id.text_moonset));
        assertEquals(time(EventType.Sunrise), text(widget, R.id.text_sunrise));
    }

    @Test
    public void sunMoon2x1ShowsIlluminationAndPhaseImage() throws Exception {
        View widget = draw(SunMoon2x1Widget.class, R.layout.widget_sun_moon_2x1_layout);
        // The illumination shown is that of the top-slot event, moonset, with a plus sign
        // appended.
        assertEquals(FormatUtil.formatIllumination(event(EventType.Moonset).getIllumination()) + "+", text(widget, R.id.text_moonrise_illum));
        // Only checks that a phase drawable was set, not which one.
        assertNotNull(((ImageView) widget.findViewById(R.id.img_moon_phase)).getDrawable());
    }

    @Test
    public void moon1x1ShowsMoonTimesAndPhaseImage() throws Exception {
        View widget = draw(Moon1x1Widget.class, R.layout.widget_moon_1x1_layout);
        assertEquals(time(EventType.Moonset), text(widget, R.id.text_moonrise));
        assertNotNull(((ImageView) widget.findViewById(R.id.img_moon_phase)).getDrawable());
    }

    @Test
    public void moon2x2ShowsMoonAzimuth() throws Exception {
        View widget = draw(Moon2x2Widget.class, R.layout.widget_moon_2x2_layout);
        // The views named for moonset show moonrise, so the angle shown is moonrise's azimuth.
        assertEquals(FormatUtil.formatAngle(event(EventType.Moonrise).getTrueAzimuth()), text(widget, R.id.text_moonset_angle));
    }

    @Test
    public void moonWidgetTitlesFollowTheOrder() throws Exception {
        View widget = draw(MoonWidget.class, R.layout.widget_moon_2x3_layout);
        // The titles swap along with the times: the rise title reads moonset.
        assertEquals(app.getString(R.string.overlay_title_moonset), text(widget, R.id.text_moon_rise_title));
        assertEquals(time(EventType.Moonrise), text(widget, R.id.text_moonset));
    }

    @Test
    public void moonPhase2x2ShowsTheNextFullMoonFirst() throws Exception {
        View widget = draw(MoonPhase2x2Widget.class, R.layout.widget_moon_phase_2x2_layout);
        // The first phase slot shows the date of the full moon from the calculator's moon table.
        assertEquals(FormatUtil.formatDate(app, at(EventType.FullMoon)).toString(), text(widget, R.id.text_phase_1));
    }

    @Test
    public void tapOpensMainMenu() throws Exception {
        draw(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout).performClick();
        // Clicking the drawn view fires the widget's pending intent, which starts MainMenu.
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutLocationTheTimeoutDrawsNoGps() throws Exception {
        // No last-known location is set here, so the service has nothing to draw from on its first
        // run.
        int id = place(host, SunWidget.class, R.layout.widget_sun_2x3_layout);
        run(shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm timeout = alarms.peekNextScheduledAlarm();
        // The wait is bounded by an alarm 15000 ms after the pinned noon.
        assertEquals(NOON + 15000, timeout.triggerAtTime);
        alarms.fireAlarm(timeout);
        // Firing the alarm starts the service again, and this run draws the no-location title.
        run(shadowOf(app).getNextStartedService());
        assertEquals("*NO GPS*", text(shadowOf(host).getViewFor(id), R.id.text_title));
    }

    @Test
    public void midnightAlarmRedrawsForTheNewDay() throws Exception {
        // A week later: the service arms the midnight alarm once per day and process.
        SystemClock.setCurrentTimeMillis(NOON + 7 * 86400000L);
        // NOON plus seven days is 1719568800000; the alarm at 1719612005000 is 43205000 ms later,
        // that is 12 h and 5 s, five seconds past the next midnight.
        View widget = draw(Sun1x1Widget.class, R.layout.widget_sun_1x1_layout);
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        assertEquals(1719612005000L, midnight.triggerAtTime); // 29 June 00:00:05 in Rome
        // The clock is moved to the alarm time before firing, so the redraw reads the new day.
        SystemClock.setCurrentTimeMillis(midnight.triggerAtTime);
        alarms.fireAlarm(midnight);
        run(shadowOf(app).getNextStartedService());
        Time day = new Time(Time.getCurrentTimezone());
        day.setToNow();
        // The date line must show the day reached after the alarm, not the day of the earlier
        // noon.
        assertEquals(FormatUtil.formatDate(app, day).toString(), text(widget, R.id.text_info_date));
    }

    @Test
    public void passiveUpdatesRunFromTheFirstWidgetToTheLast() {
        Sun1x1Widget provider = new Sun1x1Widget();
        // ENABLED leaves exactly one passive-provider location request, and DISABLED removes it.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).size());
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty());
    }

    @Test
    public void withNoProviderEnabledNoGpsIsDrawnAtOnce() throws Exception {
        // With GPS and network both off and no last-known location, the no-location title appears
        // after a single service run, with no alarm fired.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        int id = place(host, SunWidget.class, R.layout.widget_sun_2x3_layout);
        run(shadowOf(app).getNextStartedService());
        assertEquals("*NO GPS*", text(shadowOf(host).getViewFor(id), R.id.text_title));
    }

    /** The platform geocoder finds an address without locality or lines, and notes a call on the main thread. */
    @Implements(Geocoder.class)
    public static class BareGeocoder {
        /**
         * Static so the test can read it after the service's thread has set it; the or-assignment
         * keeps it true once any call came on the main looper.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // An Address built from a locale alone has no locality and no address lines.
            return Collections.singletonList(new Address(Locale.ITALY));
        }
    }

    @Test
    @Config(shadows = BareGeocoder.class)
    public void anAddressWithoutNameOrLinesShowsTheCoordinates() throws Exception {
        // With such an address, the title falls back to the coordinates.
        assertEquals("41.9, 12.5", text(draw(SunWidget.class, R.layout.widget_sun_2x3_layout), R.id.text_title));
    }

    /** The fix the service asked for arrives: its place is looked up off the main thread. */
    @Test
    @Config(shadows = BareGeocoder.class)
    public void aRequestedFixIsGeocodedOffTheMainThread() throws Exception {
        // No last-known location is set, so this first run ends waiting for the location it
        // requested.
        place(host, SunWidget.class, R.layout.widget_sun_2x3_layout);
        run(shadowOf(app).getNextStartedService());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        fix.setTime(System.currentTimeMillis());
        // Delivering the location through the shadow starts the service again, which the second
        // run then waits on.
        shadowOf(locations).simulateLocation(fix);
        run(shadowOf(app).getNextStartedService());
        // Every geocoder call came from a thread other than the main looper's.
        assertFalse(BareGeocoder.onMainThread);
    }
}
