/*
 * Runs the widget configure activity under Robolectric for a freshly placed 1x1 sun widget, in
 * three cases: permission and a location fix present, permission denied, and both location
 * providers off. A fixed clock and default zone make alarm times and formatted sunrise text exact.
 * With location, the test follows the scheduled alarm through the update service to the widget's
 * drawn views. Without it, the test checks which settings screen the dialog's button opens, and
 * that the activity still finishes.
 */
package com.dorrevan.app;

import static com.pririlix.dorrevan.widget.WidgetsTest.NOON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrevan.app.widget.DorreVanWidgetService;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.widget.Sun1x1Widget;
import com.pririlix.dorrevan.widget.WidgetsTest;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** The widgets' configure step, started by the host with the new widget's id. */
@RunWith(RobolectricTestRunner.class)
public class LocationCapabilityRequesterTest {
    /**
     * Shadows are taken once per test instance; Robolectric gives each test a fresh application,
     * so nothing here carries over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager host = AppWidgetManager.getInstance(app);
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Holds the machine's default zone so tearDown can restore it; setUp replaces it for every
     * test.
     */
    private TimeZone deviceZone;
    private int widgetId;

    @Before
    public void setUp() {
        deviceZone = TimeZone.getDefault();
        // A fixed default zone makes the formatted sunrise text independent of where the tests
        // run.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // Freezing the clock lets the first test assert the alarm's trigger time as an exact
        // offset from NOON.
        SystemClock.setCurrentTimeMillis(NOON);
        widgetId = WidgetsTest.place(host, Sun1x1Widget.class, R.layout.widget_sun_1x1_layout);
        // Placing the widget may start services; clearing them means the next started service read
        // later is the one the fired alarm started.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * setup() runs create, start and resume, so the activity's permission and provider checks have
     * already run when this returns; the intent carries the widget id the host would pass.
     */
    private ActivityController<LocationCapabilityRequester> configure() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, LocationCapabilityRequester.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(LocationCapabilityRequester.class, intent).setup();
    }

    /** Shows the dialog's message and presses its Settings button. */
    private String pressSettings() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's work is posted; idling runs it, so the started settings activity and the
        // finishing state are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void withLocationTheWidgetIsKeptAndDrawnByTheScheduledUpdate() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WidgetsTest.atRome(locations);
        Activity screen = configure().get();
        // For a configure activity, finishing with RESULT_OK tells the host to keep the new widget
        // rather than remove it.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The first alarm is expected 500 ms after the frozen clock, and the second scheduled one
        // repeats hourly.
        ShadowAlarmManager.ScheduledAlarm update = alarms.peekNextScheduledAlarm();
        assertEquals(NOON + 500, update.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.getScheduledAlarms().get(1).interval);
        alarms.fireAlarm(update);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DorreVanWidgetService.class.getName(), start.getComponent().getClassName());
        // Firing the alarm only records a started-service intent; the service is built and given
        // one start command by hand.
        DorreVanWidgetService service = Robolectric.buildService(DorreVanWidgetService.class, start).create().startCommand(0, 1).get();
        // Waits at most 2000 × 10 ms = 20 s for the service to stop itself; if it never does, the
        // loop ends quietly and the assertion below decides.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        Time sunrise = new Time(Time.getCurrentTimezone());
        // The expected text comes from the same calculator's current data, formatted in the
        // default zone set in setUp.
        sunrise.set(SunMoonCalculator.getInstance().getCurrentData().getSunTable().getEvent(EventType.Sunrise).getTime());
        assertEquals(FormatUtil.formatTime(app, sunrise).toString(),
                WidgetsTest.text(shadowOf(host).getViewFor(widgetId), R.id.text_sunrise));
    }

    @Test
    public void deniedPermissionOffersTheAppSettings() {
        // No permission is granted here, so starting the activity makes it ask for fine location
        // with its own request code.
        ActivityController<LocationCapabilityRequester> controller = configure();
        assertEquals(LocationCapabilityRequester.FINE_LOCATION_REQUEST_CODE,
                shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        controller.get().onRequestPermissionsResult(LocationCapabilityRequester.FINE_LOCATION_REQUEST_CODE,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).clearNextStartedActivities();
        // Pausing and resuming after the denied result is what brings up the dialog read by
        // pressSettings.
        controller.pause().resume();
        assertEquals(app.getString(R.string.error_no_location_permission), pressSettings());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutLocationSourceOffersTheLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers off means no source can give a fix even though the permission is granted.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity screen = configure().get();
        assertEquals(app.getString(R.string.dialog_err_no_location_sources_widget), pressSettings());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The hourly update is scheduled even though no location source is on.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);
        assertTrue(screen.isFinishing());
    }
}
