/*
 * Hosts the panes PaneAdapter creates in a plain FragmentActivity that also holds a view with the
 * time-machine slider id. AppSettings is refreshed from the default preferences and registered on
 * them, and a TimeBroker listener keeps the last published millis. model() fixes SkyModel at a
 * place, zone and instant, and show() adds a pane and idles the looper, so each check compares a
 * pane's text with a value formatted from that same model. The photo-opportunity and
 * position-search flows cross several activities, so the tests build each started activity from
 * its captured intent and pass result intents back by hand. The receiving activity is paused
 * during delivery, as on a real return, and await() polls in real time for background work.
 */
package com.dorrevan.app.pane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListActivity;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.app.pane.positionsearch.PositionSearchList;
import com.dorrevan.app.pane.positionsearch.PositionSearchManager;
import com.dorrevan.app.pane.positionsearch.PositionSearchResult;
import com.dorrevan.app.pane.positionsearch.PositionSearchResultsFragment;
import com.dorrevan.app.pane.positionsearch.PositionSearchTabsActivity;
import com.dorrevan.app.services.TimeBroker;
import com.pririlix.dorrevan.R;
import com.pririlix.sunsurveyorcore.model.BodyInfo;
import com.pririlix.sunsurveyorcore.model.SkyModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The info panes as PaneAdapter creates them, hosted in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class PanesTest {
    /**
     * A whole number of days since the epoch, so it falls at midnight UTC.
     */
    private static final long JUNE_1_2024 = 1717200000000L;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;
    /**
     * Holds -1 until the broker publishes; an array so the anonymous listener can write it.
     */
    private final long[] brokerTime = {-1};
    private final TimeBroker.Listener brokerListener = new TimeBroker.Listener() {
        public void onTimeChanged(Time time) {
        }

        public void onTimeMillisChanged(long millis) {
            brokerTime[0] = millis;
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
        View slider = new View(host);
        slider.setId(R.id.time_machine_slider);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(slider);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // As MainActivity keeps the settings current.
        settings.AppSettings.getInstance().update(prefs);
        // Registered so that panes writing a preference, such as the sun toggle, reach AppSettings
        // at once.
        prefs.registerOnSharedPreferenceChangeListener(settings.AppSettings.getInstance());
        TimeBroker.getInstance().addListener(brokerListener);
    }

    @After
    public void tearDown() {
        TimeBroker.getInstance().removeListener(brokerListener);
        controller.pause().stop().destroy();
    }

    private static void model(double lat, double lon, String zone, long millis) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        SkyModel.getInstance().setTimezone(TimeZone.getTimeZone(zone));
        SkyModel.getInstance().updateModel(null, location, millis);
    }

    /**
     * Creates a fresh adapter and a fresh pane on each call. Panes pile up in the content view,
     * and idling lets their posted updates run before the view is read.
     */
    private View show(String key) {
        PaneAdapter adapter = new PaneAdapter(host.getSupportFragmentManager());
        adapter.setContext(host);
        Fragment pane = adapter.getItem(adapter.getPositionOf(key));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return pane.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String format(long millis, boolean date) {
        // Formats in the model's zone with the app's own formatter, so the text matches what the
        // panes show.
        Time time = new Time(SkyModel.getInstance().getTimezoneId());
        time.set(millis);
        return (date ? FormatUtil.formatDate(host, time) : FormatUtil.formatTime(host, time)).toString();
    }

    /**
     * Polls up to 1200 × 25 ms, 30 s of real time, idling the main looper after each sleep so
     * results posted by background threads are delivered. The final assert fails the test on
     * timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the search manager's private searchTask field and checks its AsyncTask status. This
     * sees a search end even while the results screen is paused.
     */
    private static boolean searchFinished() {
        return ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(PositionSearchManager.getInstance(), "searchTask")).getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void adapterHoldsOnePanePerEnabledKeyWithAClass() {
        PaneAdapter adapter = new PaneAdapter(host.getSupportFragmentManager());
        adapter.setContext(host);
        // Default list for a normal screen: sun_moon is off, twilight and golden/blue hours have no pane.
        assertEquals(8, adapter.getCount());
        assertEquals("pane_moon", adapter.getPaneKey(1));
        assertEquals(0, adapter.getPositionOf("pane_twilight"));
    }

    @Test
    public void panesShowTheModelsValues() {
        // London, 20 days and 12 hours after the constant, which is noon UTC.
        model(51.5, -0.13, "Europe/London", JUNE_1_2024 + 20 * 86400000L + 12 * 3600000L);
        SkyModel sky = SkyModel.getInstance();

        View sun = show("pane_sun");
        BodyInfo sunNow = sky.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.CurrentSun);
        assertEquals(FormatUtil.formatAzimuth(sunNow.getTrueAzimuth()), text(sun, R.id.sun_pane_sun_azimuth));
        assertEquals(format(sky.getSnapshots().getCurrentSun().getBody(BodyInfo.BodyType.Sunrise).getTime(), false),
                text(sun, R.id.sun_pane_rise_time));
        boolean shown = settings.AppSettings.getInstance().isSunEnabled();
        // Clicking the sun panel flips isSunEnabled. The change reaches AppSettings through the
        // listener registered in setUp.
        sun.findViewById(R.id.pane_sun_sun_panel).performClick();
        assertEquals(!shown, settings.AppSettings.getInstance().isSunEnabled());

        BodyInfo moonNow = sky.getState().getSnapshot().getBody(BodyInfo.BodyType.CurrentMoon);
        // startsWith allows more text after the formatted illumination.
        assertTrue(text(show("pane_moon"), R.id.moon_pane_moon_illumination)
                .startsWith(FormatUtil.formatIllumination(moonNow.getIllumination())));
        // The Milky Way centre's altitude is taken from body 0 of the sky data.
        assertEquals(FormatUtil.formatAngle(sky.getState().getSkyData().getBodies().get(0).getAltitude()),
                text(show("pane_milky_way_position"), R.id.milky_way_center_altitude));
        assertEquals(format(sky.getJuneTime(), true), text(show("pane_solstices_equinoxes"), R.id.pane_solstice_june_date));
        View shadow = show("pane_shadow_length");
        assertTrue(text(shadow, R.id.pane_shadow_shadow_length)
                .endsWith("(" + FormatUtil.formatShadowRatio((float) sunNow.getShadowRatio()) + ")"));
        shadow.findViewById(R.id.pane_shadow_edit_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new height goes into the first EditText in the dialog, and the positive button saves
        // it. After idling, the pane must show 2 m and the preference must hold 2 as a float.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FormatUtil.formatMeters(2), text(shadow, R.id.pane_shadow_object_height));
        assertEquals(2f, PreferenceManager.getDefaultSharedPreferences(host).getFloat("shadow_object_height_meters_key", 0), 0);

        View phases = show("pane_moon_phases");
        // The snapshot's first phase is shown in the pane_phase_moon_1_2 field. Clicking phase 0
        // publishes that same time to TimeBroker.
        long firstPhase = sky.getState().getSnapshot().getPhases().get(0).getTime();
        assertEquals(format(firstPhase, true), text(phases, R.id.pane_phase_moon_1_2));
        phases.findViewById(R.id.pane_phase_moon_0).performClick();
        assertEquals(firstPhase, brokerTime[0]);
    }

    @Test
    public void photoOpportunityChosenFromTheListReachesThePane() throws Exception {
        // Atacama at the new moon of 5 July 2024: the Milky Way centre stands high in a dark sky
        // from astronomical dusk, about 23:20 UTC.
        model(-24.6, -70.4, "America/Santiago", 1720180800000L);
        View pane = show("pane_photo_times");
        // The opportunity text is filled asynchronously.
        await(() -> !text(pane, R.id.pane_photo_times_opportunity_text).isEmpty());

        pane.findViewById(R.id.pane_photo_times_list_button).performClick();
        // Robolectric only records the start, so the list activity is built here from the captured
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        PhotoOpportunityListActivity list = Robolectric.buildActivity(PhotoOpportunityListActivity.class, request.intent).setup().get();
        ListView listView = find(list.findViewById(android.R.id.content), ListView.class);
        await(() -> listView.getAdapter().getCount() > 0);
        // The loop keeps the last Milky Way centre entry that starts within a one-hour window,
        // whose bounds are 3 600 000 ms apart, or -1 if there is none.
        int milkyWay = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            PhotoOpportunity o = (PhotoOpportunity) listView.getAdapter().getItem(i);
            long start = AstronomyUtil.julianDateToMillis(o.getTimeRange().getStart());
            if (o.getOpportunityType() == PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY
                    && start > 1720220400000L && start < 1720224000000L) {
                milkyWay = i;
            }
        }
        assertTrue(milkyWay >= 0);
        shadowOf(listView).performItemClick(milkyWay);
        // Picking a row sets the result and finishes the list.
        assertTrue(list.isFinishing());

        // The result is delivered while the host is paused. On resume the pane publishes the
        // opportunity's start, and after idling a snackbar names the Milky Way.
        controller.pause();
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        controller.resume();
        assertEquals(AstronomyUtil.julianDateToMillis(((PhotoOpportunity) listView.getAdapter().getItem(milkyWay))
                .getTimeRange().getStart()), brokerTime[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.photo_opportunity_milky_way),
                text(host.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void positionSearchFindsTheFullMoonAndHandsTheChosenResultToThePane() throws Exception {
        // London from 1 June 2024, the moon at least 97 % lit and above the horizon: around the
        // full moon of 22 June 2024 01:08 UTC that holds from about noon on 20 June to the 23rd,
        // so the windows open at the moonrises of 20, 21 and 22 June, the middle one about
        // 21:50 BST (20:50 UTC), four hours before the full moon.
        model(51.5, -0.13, "Europe/London", JUNE_1_2024);
        View pane = show("pane_position_search");
        // The pane's button starts the chooser for a result. The chooser's row 1 then starts the
        // search tabs with a plain start.
        pane.findViewById(R.id.pane_position_search_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        PositionSearchList chooser = Robolectric.buildActivity(PositionSearchList.class, request.intent).setup().get();
        shadowOf(find(chooser.findViewById(android.R.id.content), ListView.class)).performItemClick(1);
        Intent tabsIntent = shadowOf(chooser).getNextStartedActivity();
        ActivityController<PositionSearchTabsActivity> tabsController = Robolectric.buildActivity(PositionSearchTabsActivity.class, tabsIntent).setup();
        PositionSearchTabsActivity tabs = tabsController.get();
        // Turns on the illumination condition and sets its minimum to 97 %.
        tabs.findViewById(R.id.position_search_illumination_check).performClick();
        ((TextView) tabs.findViewById(R.id.position_search_illumination_min)).setText("97");
        tabs.findViewById(R.id.position_search_go).performClick();
        // The search ends while the results screen is paused; it shows them on resume.
        tabsController.pause();
        await(PanesTest::searchFinished);
        tabsController.resume();
        ListView resultRows = (ListView) tabs.findViewById(R.id.position_search_results_list);
        await(() -> resultRows.getAdapter() != null);

        List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();
        long fullMoon = 1719018480000L;
        assertEquals(3, results.size());
        // The middle result must fall 3 to 5 hours before the full moon, and each neighbour within
        // 3 hours of one day earlier or later.
        assertTrue(results.get(1).getTimeMillis() > fullMoon - 5 * 3600000L && results.get(1).getTimeMillis() < fullMoon - 3 * 3600000L);
        assertEquals(results.get(1).getTimeMillis() - 86400000L, results.get(0).getTimeMillis(), 3 * 3600000L);
        assertEquals(results.get(1).getTimeMillis() + 86400000L, results.get(2).getTimeMillis(), 3 * 3600000L);
        // A results list made without arguments takes the same update.
        PositionSearchResultsFragment plain = PositionSearchResultsFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, plain).commitNow();
        // Go is clicked again with the plain fragment attached, and that fragment must list the
        // same three results.
        tabs.findViewById(R.id.position_search_go).performClick();
        assertEquals(3, ((ListView) plain.getView().findViewById(R.id.position_search_results_list)).getCount());

        // Row 1 is chosen. Its result goes to the chooser, and the chooser's result goes to the
        // paused host, which on resume publishes the time and shows the 1-based number "2.".
        shadowOf(resultRows).performItemClick(1);
        shadowOf(chooser).receiveResult(tabsIntent, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
        controller.pause();
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        controller.resume();
        assertEquals(results.get(1).getTimeMillis(), brokerTime[0]);
        assertEquals("2.", text(pane, R.id.pane_position_search_result_number));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.pane_position_search_result_group).getVisibility());

        // A search without matches, asked for again, runs again and ends without matches.
        PositionSearchTabsActivity none = Robolectric.buildActivity(PositionSearchTabsActivity.class, tabsIntent).setup().get();
        ((TextView) none.findViewById(R.id.position_search_altitude_min)).setText("95");
        // The minimum altitude of 95 is set above. Each pass waits for the task to finish before
        // the next click, and afterwards the no-results text must be visible.
        for (int i = 0; i < 2; i++) {
            none.findViewById(R.id.position_search_go).performClick();
            await(PanesTest::searchFinished);
        }
        assertEquals(View.VISIBLE, none.findViewById(R.id.position_search_no_search_results_text).getVisibility());
    }

    /**
     * Searches depth-first, parent before children, including the root itself. Returns the first
     * view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
