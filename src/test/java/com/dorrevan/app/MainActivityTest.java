/*
 * Exercises MainActivity under Robolectric against a local web-service stub fed from places.csv,
 * whose base URL is stored in the default preferences before each start. Tests act through drawer
 * rows, header buttons, the time slider, dialogs and result intents, and check the process-wide
 * singletons (SkyModel, AppState, LocationBroker, PositionSearchManager), the preferences and the
 * views. Those singletons and the service caches outlive a test, so setUp and tearDown clear them.
 * Every test must call start or startUsed, because tearDown shuts down the controller those
 * create. Work posted to the main looper only runs when a test idles it, and background lookups
 * are awaited by polling.
 */
package com.dorrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dorrevan.app.module.InfoPaneFragment;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListActivity;
import com.dorrevan.app.module.ephemeris.EphemerisFragment;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.map.MapViewFragment;
import com.dorrevan.app.module.preferences.Preferences;
import com.dorrevan.app.module.scene.SceneFragment;
import com.dorrevan.app.module.streetview.StreetViewFragment;
import com.dorrevan.app.pane.PaneAdapter;
import com.dorrevan.app.pane.positionsearch.PositionSearchList;
import com.dorrevan.app.pane.positionsearch.PositionSearchManager;
import com.dorrevan.app.pane.positionsearch.PositionSearchTabsActivity;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.timemachine.TimeMachine;
import com.dorrevan.astronomy.AstronomyUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.pririlix.dorrevan.CompassCalibration;
import com.pririlix.dorrevan.LegacyLocationList;
import com.pririlix.dorrevan.R;
import com.pririlix.dorrevan.view.CompassView;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.services.AddressService;
import com.pririlix.sunsurveyorcore.services.AltitudeService;
import com.pririlix.sunsurveyorcore.services.LocationPayload;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import settings.AppSettings;
import webservices.LocalWebServices;

/** MainActivity as the app starts it: the drawer, the mode screens, the header and the time slider. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Serves the app's web lookups from places.csv; a test that stops it early makes those lookups
     * fail.
     */
    private LocalWebServices server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        server = new LocalWebServices(0, new InputStreamReader(LocalWebServices.class.getResourceAsStream("places.csv")));
        // commit() writes synchronously, so the URL is stored before the activity first reads it.
        prefs().edit().putString(AppSettings.SERVICE_BASE_URL_KEY, server.getBaseUrl()).commit();
        // These caches are static; clearing them makes each test do its own lookups instead of
        // reusing an earlier test's answers.
        TimezoneService.clearCache();
        AltitudeService.clearCache();
        AddressService.clearCache();
        forgetAppState();
    }

    @After
    public void tearDown() {
        // The activity is shut down before the server stops, so no lookup it still runs meets a
        // closed server first.
        controller.pause().stop().destroy();
        server.stop();
        forgetAppState();
    }

    /** The place, time, texts and pane the mode screen keeps for the process. */
    private static void forgetAppState() {
        AppState.getInstance().setLocation(null);
        AppState.getInstance().setTime(null);
        AppState.getInstance().clearCaches();
        // An empty key clears the pane chosen in an earlier test.
        AppState.getInstance().setSelectedPaneKey("");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 400 times, 25 ms apart (10 s in all), idling the main looper each round so
     * callbacks posted by background work run; the final assertion fails the test if the condition
     * never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Flushes work that creation posted, such as fragment transactions and first-run checks.
        idle();
    }

    /** Starts with the drawer learned and the tutorials seen. */
    private void startUsed() {
        // These flags keep the first-run drawer and tutorial overlays from opening, so taps reach
        // the screens underneath.
        prefs().edit().putBoolean("navigation_drawer_learned", true).putBoolean("seen_tutorial_calibration_key", true)
                .putBoolean("seen_tutorial_info_panel_key", true).putBoolean("seen_tutorial_time_machine_key", true)
                .putBoolean("seen_tutorial_map_key", true).commit();
        start();
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Taps a drawer row; the drawer then finishes closing. */
    private void tapRow(int position) {
        // The drawer is opened without animation so its list is laid out and takes the click at
        // once.
        drawer().openDrawer(GravityCompat.START, false);
        ListView rows = activity.findViewById(R.id.navigation_drawer);
        rows.performItemClick(null, position, position);
        // The activity acts on the drawer closing too (the first test records the drawer as
        // learned then), so the close is part of each tap.
        drawer().closeDrawer(GravityCompat.START, false);
        idle();
    }

    private InfoPaneFragment mode() {
        // The mode fragment lives in the activity's container; content() then reads the screen
        // that mode shows in its own child placeholder.
        return (InfoPaneFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment content() {
        return mode().getChildFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    private String header(int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, so the first EditText in child order wins; returns null when the tree holds
     * none. Used where the field has no known id.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only latitude and longitude are set, so any altitude has to come from the app's own lookup.
     */
    private static Location place(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void startSetsTheAppUpAndShowsTheTutorialsInTurn() {
        // With the US locale the first start picks imperial units, as the first assertion shows.
        Locale.setDefault(Locale.US);
        start();

        assertEquals("imperial", prefs().getString("unit_type", null));
        assertTrue(prefs().contains("timezone_mode"));
        // The what's-new flag is keyed by the current version name, so a new version shows it
        // again.
        assertTrue(prefs().getBoolean("whats_new_seen__" + activity.getString(R.string.version_name), false));
        assertEquals(InfoPaneFragment.PaneType.COMPASS, mode().paneType);
        // First run: the drawer is open and the tutorials wait for it.
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        // The calibration tutorial stays hidden while the first-run drawer is open and appears
        // only once the drawer is closed.
        View calibration = activity.findViewById(R.id.tutorial_calibration);
        assertEquals(View.GONE, calibration.getVisibility());

        drawer().closeDrawer(GravityCompat.START, false);
        idle();
        assertTrue(prefs().getBoolean("navigation_drawer_learned", false));
        assertEquals(View.VISIBLE, calibration.getVisibility());
        // Dismissing one tutorial records it as seen and brings up the next, the info panel
        // tutorial.
        calibration.findViewById(R.id.tutorial_ok).performClick();
        idle();
        assertTrue(prefs().getBoolean("seen_tutorial_calibration_key", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_info_panel).getVisibility());
    }

    @Test
    public void eachDrawerModeShowsItsScreenAndTheLastModeComesBack() {
        startUsed();
        assertTrue(content() instanceof SceneFragment);
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.compass_view).getVisibility());
        // Live, then compass again: each scene's own views are the ones its controller drives.
        BodyInfo sun = SkyModel.getInstance().getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.CurrentSun);
        // Row 2 is the live scene; index 1 of its overlay's sunNow array holds the altitude,
        // checked to 0.1.
        tapRow(2);
        float[] sunNow = ReflectionHelpers.getField(content().getView().findViewById(R.id.ar_overlay_view), "sunNow");
        assertEquals(sun.getAltitude(), sunNow[1], 0.1);
        // Back on row 0, the compass view's delegate must hold the true azimuth, so the compass
        // scene drives its own view and not the live one's.
        tapRow(0);
        CompassView compass = content().getView().findViewById(R.id.compass_view);
        assertEquals(sun.getTrueAzimuth(), (float) ReflectionHelpers.getField(compass.getDelegate(), "sunAzimuth"), 0.1);

        tapRow(1);
        assertTrue(content() instanceof MapViewFragment);
        // Turning the screen keeps the mode.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(content() instanceof MapViewFragment);
        tapRow(2);
        assertTrue(content() instanceof SceneFragment);
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.ar_overlay_view).getVisibility());
        // Live and compass share SceneFragment; live mode is told apart by the AR overlay shown
        // and the compass view hidden.
        assertEquals(View.GONE, content().getView().findViewById(R.id.compass_view).getVisibility());
        tapRow(3);
        assertTrue(content() instanceof EphemerisFragment);
        assertTrue(((TextView) content().getView().findViewById(R.id.ephemeris_sun)).getText().toString()
                .contains(activity.getString(R.string.act_details_sun_rise)));
        tapRow(4);
        assertTrue(content() instanceof StreetViewFragment);
        // The mode name is saved on each change, and a later start restores it, as the restart
        // below checks.
        assertEquals("streetview", prefs().getString("app_last_mode", null));

        controller.pause().stop().destroy();
        start();
        assertEquals(InfoPaneFragment.PaneType.STREETVIEW, mode().paneType);
    }

    @Test
    public void draggingTheSliderMovesTheModelTime() {
        startUsed();
        TimeMachine slider = mode().getView().findViewById(R.id.time_machine_slider);
        // The slider starts on the model's time, so this is the reference for the drag.
        long before = slider.getTime().toMillis(false);
        int width = slider.getWidth();

        // Half the slider's width to the left: half a DAY span later.
        long now = SystemClock.uptimeMillis();
        // Down at 3/4 of the width, up at 1/4: a move of half the width, which the slider turns
        // into 12 h (a full width spans 24 h, so 0.5 × 24 × 3,600,000 ms = 43,200,000 ms), checked
        // to 1 s.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.75f, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.25f, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width * 0.25f, 10, 0));
        idle();

        assertEquals(before + 12 * 3600000L, SkyModel.getInstance().getTimeMillis(), 1000);
        Time shown = new Time(SkyModel.getInstance().getTimezoneId());
        shown.set(SkyModel.getInstance().getTimeMillis());
        assertEquals(FormatUtil.formatTime(activity, shown).toString(),
                ((TextView) mode().getView().findViewById(R.id.time_machine_primary)).getText().toString());
        // Dragging leaves clock mode, so the model keeps the dragged time instead of following the
        // clock.
        assertEquals(TimeMachine.TimeKeepingMode.ADHOC, slider.getTimeKeepingMode());

        // Back from the settings with a manual zone: the slider shows the model's time in it.
        prefs().edit().putString("timezone_mode", "Manual").putString("timezone_manual", "Asia/Tokyo").commit();
        // The zone settings are read again on resume, as coming back from the settings screen
        // does.
        controller.pause().resume();
        idle();
        shown = new Time("Asia/Tokyo");
        shown.set(SkyModel.getInstance().getTimeMillis());
        assertEquals("Asia/Tokyo", SkyModel.getInstance().getTimezoneId());
        assertEquals(FormatUtil.formatTime(activity, shown).toString(),
                ((TextView) mode().getView().findViewById(R.id.time_machine_primary)).getText().toString());
    }

    /** Shows the info pane of the key and returns it. */
    private Fragment pane(String key) {
        ViewPager pager = mode().getView().findViewById(R.id.pager);
        // The adapter maps a preference-style key to a page index, so tests do not depend on page
        // order.
        int position = ((PaneAdapter) pager.getAdapter()).getPositionOf(key);
        pager.setCurrentItem(position, false);
        idle();
        // instantiateItem is used to read back the pane fragment at that position after the pager
        // has shown it.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    @Test
    public void anEntryPickedFromAPaneListSetsTheModelTime() throws InterruptedException {
        startUsed();
        Fragment photoTimes = pane("pane_photo_times");
        photoTimes.getView().findViewById(R.id.pane_photo_times_list_button).performClick();
        // The list button starts its screen for a result; the test builds that screen from the
        // recorded intent itself.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        PhotoOpportunityListActivity list = Robolectric.buildActivity(PhotoOpportunityListActivity.class, request.intent).setup().get();
        // The list's rows fill in the background; waiting for more than 12 makes row 12 exist
        // before it is clicked.
        ListView rows = (ListView) list.getSupportFragmentManager().getFragments().get(0).getView();
        await(() -> rows.getAdapter().getCount() > 12);
        shadowOf(rows).performItemClick(12);
        // Pausing before and resuming after the result mirrors the lifecycle the activity goes
        // through when another screen returns to it.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        controller.resume();
        idle();
        // The entry's start is a Julian date; it is converted to epoch millis and compared with
        // the model time to 1 s.
        assertEquals(AstronomyUtil.julianDateToMillis(((PhotoOpportunity) rows.getAdapter().getItem(12)).getTimeRange().getStart()),
                SkyModel.getInstance().getTimeMillis(), 1000);

        // The sun at azimuth 180-181 degrees and 5 degrees up or higher, once a day: the third result.
        Fragment search = pane("pane_position_search");
        search.getView().findViewById(R.id.pane_position_search_button).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        PositionSearchList chooser = Robolectric.buildActivity(PositionSearchList.class, request.intent).setup().get();
        // The chooser's first row opens the search tabs activity, started as a plain activity
        // whose result is passed back to the chooser by hand.
        shadowOf((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        Intent tabsIntent = shadowOf(chooser).getNextStartedActivity();
        PositionSearchTabsActivity tabs = Robolectric.buildActivity(PositionSearchTabsActivity.class, tabsIntent).setup().get();
        // Clicking the check enables the azimuth bounds before they are typed; 180 to 181 degrees
        // of azimuth, 5 to 90 of altitude.
        tabs.findViewById(R.id.position_search_azimuth_check).performClick();
        ((TextView) tabs.findViewById(R.id.position_search_azimuth_min)).setText("180");
        ((TextView) tabs.findViewById(R.id.position_search_azimuth_max)).setText("181");
        ((TextView) tabs.findViewById(R.id.position_search_altitude_min)).setText("5");
        ((TextView) tabs.findViewById(R.id.position_search_altitude_max)).setText("90");
        tabs.findViewById(R.id.position_search_go).performClick();
        ListView results = tabs.findViewById(R.id.position_search_results_list);
        // The adapter is set only once the search runs, so both null and count are checked; more
        // than 2 rows makes index 2 exist.
        await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 2);
        shadowOf(results).performItemClick(2);
        // The result travels tabs → chooser → main activity, each hop delivered by hand in that
        // order.
        shadowOf(chooser).receiveResult(tabsIntent, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        controller.resume();
        idle();
        assertEquals(PositionSearchManager.getInstance().getResults().get(2).getTimeMillis(), SkyModel.getInstance().getTimeMillis(), 1000);
        // Index 2 is shown as "3.", so the pane numbers results from one.
        assertEquals("3.", ((TextView) search.getView().findViewById(R.id.pane_position_search_result_number)).getText().toString());
    }

    @Test
    public void aPublishedLocationMovesTheHeaderAndThePanes() throws InterruptedException {
        startUsed();
        // A manual search result, not a device fix, so tracking is expected to switch off.
        LocationBroker.getInstance().publishLocation(place(48.8566, 2.3522), LocationBroker.LocationSource.MANUAL,
                LocationBroker.LocationStatus.SEARCH_RESULT);
        // Elevation and zone both come from the web-service lookups, so the test waits for both;
        // 35 m / 0.3048 ≈ 114.8, shown as 115 ft.
        await(() -> header(R.id.ab_location_text_secondary).endsWith("115 ft") && SkyModel.getInstance().getTimezoneId().equals("Europe/Paris"));

        SkyModel sky = SkyModel.getInstance();
        // The short zone name depends on daylight time at the model's instant, so it is computed
        // the same way rather than fixed.
        String zone = sky.getTimezone().getDisplayName(sky.getTimezone().inDaylightTime(new Date(sky.getTimeMillis())), TimeZone.SHORT, Locale.getDefault());
        assertEquals("Paris", header(R.id.ab_location_text));
        // Locality, zone and the elevation (35 m) in the US default units.
        assertEquals("Paris  \u00b7  " + zone + "  \u00b7  115 ft", header(R.id.ab_location_text_secondary));
        // A place the user chose stops the device tracking.
        assertFalse(prefs().getBoolean("app_track_location", true));
        BodyInfo sun = sky.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.CurrentSun);
        // The sun pane is found by its azimuth view among the mode's child fragments, not by
        // position.
        View pane = mode().getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().findViewById(R.id.sun_pane_sun_azimuth) != null)
                .findFirst().get().getView();
        assertEquals(FormatUtil.formatAzimuth(sun.getTrueAzimuth()),
                ((TextView) pane.findViewById(R.id.sun_pane_sun_azimuth)).getText().toString());
        // A share names the place and time on screen; in compass mode the screenshot goes with it, readable by the receiver.
        tapRow(8);
        // The share row starts a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Time shown = new Time(sky.getTimezoneId());
        shown.set(sky.getTimeMillis());
        // Coordinates are written with five decimals after the place name, then the model time in
        // its zone.
        assertEquals("Paris (48.85660, 2.35220)" + shown.format(" %Y-%m-%d %H:%M %Z"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("content", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
    }

    @Test
    public void eachActionRowOpensItsScreen() {
        startUsed();
        // Each row is paired with the class its tap must start: 6 calibration, 7 preferences, 9
        // help.
        Object[][] rows = {{6, CompassCalibration.class.getName()}, {7, Preferences.class.getName()}, {9, Help.class.getName()}};
        for (Object[] row : rows) {
            tapRow((Integer) row[0]);
            assertEquals(row[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Outside the compass mode the share carries no picture.
        tapRow(3);
        tapRow(8);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.notice_screenshot), ShadowToast.getTextOfLatestToast());
        tapRow(11);
        // Row 11 opens the market link as the intent's data; row 12 wraps an ACTION_SENDTO intent
        // in a chooser.
        assertEquals(activity.getString(R.string.link_market_full), shadowOf(activity).getNextStartedActivity().getDataString());
        tapRow(12);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }

    @Test
    public void headerButtonsPostTheirEvents() throws InterruptedException {
        startUsed();
        View header = activity.getSupportActionBar().getCustomView();
        TimeMachine slider = mode().getView().findViewById(R.id.time_machine_slider);

        // Moves the slider to epoch 0 so the now button has a visible effect to undo.
        slider.handleTimeMillis(0);
        header.findViewById(R.id.ab_now_button).performClick();
        idle();
        assertEquals(TimeMachine.TimeKeepingMode.CLOCK, slider.getTimeKeepingMode());
        // Back from 1970 to the clock.
        assertTrue(SkyModel.getInstance().getTimeMillis() > 1_600_000_000_000L);

        // The saved location picked in the list becomes the place once the screen is back.
        header.findViewById(R.id.ab_open_button).performClick();
        idle();
        assertEquals(LegacyLocationList.class.getName(), shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("LocationTime", new LocationPayload("Hut", 46.5, 8.0, 2000).toString()));
        controller.resume();
        idle();
        assertEquals(46.5, SkyModel.getInstance().getLocation().getLatitude(), 1e-9);

        // Typed in the user's units (feet here).
        header.findViewById(R.id.ab_location_text_secondary).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's field has no known id, so the first EditText in the dialog is used.
        firstEditText(dialog.getWindow().getDecorView()).setText("100");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 100 ft × 0.3048 = 30.48 m: the value typed is taken in the user's units and stored in
        // metres.
        assertEquals(30.48, SkyModel.getInstance().getLocation().getAltitude(), 0.01);
        assertTrue(header(R.id.ab_location_text_secondary).endsWith("100 ft"));

        // The place search: a place it knows becomes the place, one it cannot find shows the error and keeps
        // the place; in map mode the map centres on the place found.
        Object[][] searches = {{"Chicago", "Chicago", "Chicago (Chicago, United States)", 41.8781},
                {"Atlantis", "Chicago", activity.getString(R.string.dialog_location_search_error), 41.8781},
                {"Denver", "Denver", "Denver (Denver, United States)", 39.7392}};
        for (Object[] query : searches) {
            // Switching to the map (row 1) before the last search lets the camera check after the
            // loop see where the map moved.
            if (query[0].equals("Denver")) {
                tapRow(1);
            }
            activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_location_text).performClick();
            idle();
            Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(AutocompleteActivity.class.getName(), search.getComponent().getClassName());
            // The search screen is built from the recorded intent, and its result is handed back
            // once it finishes.
            AutocompleteActivity screen = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
            EditText field = firstEditText(screen.getWindow().getDecorView());
            field.setText((String) query[0]);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            await(screen::isFinishing);
            controller.pause();
            shadowOf(activity).receiveResult(search, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            controller.resume();
            idle();
            await(() -> header(R.id.ab_location_text).equals(query[1]));
            assertEquals((double) query[3], SkyModel.getInstance().getLocation().getLatitude(), 1e-9);
            assertEquals(query[2], ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
            // Runs delayed main-thread work due within 5 s, so what this search left pending is
            // done before the next search reads the snackbar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // The camera target of the map fragment's map must match Denver to 1e-6 in both
        // coordinates.
        LatLng target = ReflectionHelpers.<GoogleMap>getField(content(), "mMap").getCameraPosition().target;
        assertEquals(39.7392, target.latitude, 1e-6);
        assertEquals(-104.9903, target.longitude, 1e-6);
    }

    @Test
    public void theDateAndTimePickedReachTheModel() {
        startUsed();
        mode().getView().findViewById(R.id.time_machine_date_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2030, 5, 21);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Time time = new Time(SkyModel.getInstance().getTimezoneId());
        time.set(SkyModel.getInstance().getTimeMillis());
        // Both sides pack year, month and day as year × 10000 + month × 100 + day; Time.month is
        // also zero-based, hence the +1.
        assertEquals(2030 * 10000 + 6 * 100 + 21, time.year * 10000 + (time.month + 1) * 100 + time.monthDay);
    }

    @Test
    public void aRefusedLocationPermissionStopsTracking() {
        startUsed();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_current_button).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No permission was granted, so the current-location button asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Every requested permission is refused, whatever the request holds.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();

        assertFalse(prefs().getBoolean("app_track_location", true));
        assertEquals(activity.getString(R.string.error_not_tracking_location),
                ((TextView) mode().getView().findViewById(R.id.app_warning_text)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_location_denied),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDeviceFixHidesTheNoticeWhenTheTimezoneLookupFails() throws InterruptedException {
        // With the server stopped before start, the timezone lookup for the fix fails and shows
        // the timezone warning.
        server.stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startUsed();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_current_button).performClick();
        idle();
        View notice = mode().getView().findViewById(R.id.app_warning_container);
        View timezoneWarning = mode().getView().findViewById(R.id.timezone_warning_container);
        // The notice is shown while tracking waits for its first fix.
        assertEquals(View.VISIBLE, notice.getVisibility());

        Location fix = place(39.74, -104.99);
        fix.setProvider(LocationManager.GPS_PROVIDER);
        // A GPS fix at these coordinates is delivered through the shadow location manager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The header shows coordinates, since no address is found, and the failed lookup has shown
        // its warning by then.
        await(() -> header(R.id.ab_location_text).equals(InfoPaneFragment.formatCoordinates(activity, fix)) && timezoneWarning.getVisibility() == View.VISIBLE);
        // A failed lookup arriving before the fix's notice is hidden leaves that hide in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, notice.getVisibility());
        // Tracking stays on, since the fix came from the device.
        assertTrue(prefs().getBoolean("app_track_location", false));
        // After a further 15 s the timezone warning is gone too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, timezoneWarning.getVisibility());
    }

    /** The platform geocoder by name (Robolectric's leaves that call to time out): finds {@link #found}, or throws when it is null. */
    @Implements(Geocoder.class)
    public static class NameGeocoder {
        /**
         * Static, so each test sets it before startUsed; it stays set until a test changes it.
         */
        static Address found;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            // Throwing IOException like a geocoder with no backend makes the app fall back to the
            // web service.
            if (found == null) {
                throw new IOException("no geocoder");
            }
            return Collections.singletonList(found);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Reverse lookups find nothing, so places reached by coordinates get no address text
            // from here.
            return Collections.emptyList();
        }
    }

    private String typedSearch(String query, double lat) throws InterruptedException {
        // This is the header's typed search field, which goes through the geocoder, unlike the
        // autocomplete screen used above.
        TextView search = activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_search_text);
        search.setText(query);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exact equality works because the latitude is passed through unchanged from the
        // geocoder's or the server's value.
        await(() -> LocationBroker.getInstance().getLastLocation() != null && LocationBroker.getInstance().getLastLocation().getLatitude() == lat);
        assertEquals("Search", LocationBroker.getInstance().getLastLocation().getProvider());
        assertEquals(lat, SkyModel.getInstance().getLocation().getLatitude(), 1e-9);
        // The snackbar is read before the 5 s advance, which runs its delayed work, so each call
        // returns its own search's message.
        String shown = ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    @Test
    @Config(shadows = NameGeocoder.class)
    public void aTypedSearchPublishesThePlaceAndShowsItsAddress() throws InterruptedException {
        NameGeocoder.found = new Address(Locale.US);
        NameGeocoder.found.setLatitude(45.9763);
        NameGeocoder.found.setLongitude(7.6586);
        // Two address lines, which the message shows joined by a newline.
        NameGeocoder.found.setAddressLine(0, "Bahnhofstrasse 1");
        NameGeocoder.found.setAddressLine(1, "3920 Zermatt");
        startUsed();
        assertEquals("Bahnhofstrasse 1\n3920 Zermatt", typedSearch("Zermatt", 45.9763));
        // The progress spinner is hidden again once the search is done.
        assertEquals(View.GONE, activity.getSupportActionBar().getCustomView().findViewById(R.id.ab_location_progress).getVisibility());

        // No platform geocoder: the web service finds the place, which has no address text.
        NameGeocoder.found = null;
        // With the geocoder throwing, Denver is found by the web service from places.csv, and the
        // message says so instead of showing an address.
        assertEquals(activity.getString(R.string.dialog_location_search_using_new), typedSearch("Denver", 39.7392));
    }
}
