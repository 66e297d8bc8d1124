/*
 * Tests the Details activity for Paris at local noon on 21 June 2024. It sets the
 * SunMoonCalculator singleton to that place and instant, dispatches a DataEvent carrying the same
 * values to the screen's view, and then compares texts and visible row counts with values read
 * from the same calculator. AsyncTask work runs inline, so the reload finishes before the main
 * looper is idled. rows() applies the filter the table tab is expected to use, and shownRows()
 * counts the tagged row views that are visible.
 */
package com.pririlix.dorrevan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.pririlix.sunsurveyorcore.event.DataEvent;
import com.pririlix.sunsurveyorcore.model.EventType;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetTable;
import com.pririlix.sunsurveyorcore.model.SunMoonCalculator;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    /** Paris on 21 June 2024: the three tabs show the rows computed for that place and day. */
    @Test
    public void tabsShowComputedRowsForPlaceAndDate() {
        // Runs AsyncTask work on the calling thread, so the reload's background step completes as
        // the event is dispatched.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Details details = Robolectric.buildActivity(Details.class).setup().get();
        Location paris = new Location("test");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        Time noon = new Time("Europe/Paris");
        // Time.set takes second, minute, hour, day of month, a zero-based month and year, so 5
        // means June: 12:00 on 21 June 2024, Paris time.
        noon.set(0, 0, 12, 21, 5, 2024);
        SunMoonCalculator model = SunMoonCalculator.getInstance();
        // The calculator gets the same zone, place and instant that the event carries, so the
        // expected values come from the same computed data the screen shows.
        model.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        model.setLocationAndTime(paris, noon.toMillis(false));
        DataEvent reload = new DataEvent(5);
        reload.location = paris;
        reload.time = noon;
        details.getView().dispatchEvent(reload);
        // Idling delivers the posted UI updates before any text is read.
        shadowOf(Looper.getMainLooper()).idle();

        // 48.8566° is 48° and 0.8566 × 60 = 51.396′; the 0.396′ is 23.76″, which rounds to 24″; a
        // positive latitude is N.
        assertEquals("48.85660 (48\u00b051'24\" N)", text(details, R.id.location_lat_val));
        RiseSetTable sun = model.getCurrentData().getSunTable();
        Time time = new Time("Europe/Paris");
        // The sunrise instant is expressed in Paris time and formatted with the same FormatUtil
        // calls the screen is expected to use, followed by the true azimuth.
        time.set(sun.getEvent(EventType.Sunrise).getTime());
        assertEquals(FormatUtil.formatTime(details, time) + " (@ " + FormatUtil.formatAngle(sun.getEvent(EventType.Sunrise).getTrueAzimuth()) + ")",
                text(details, R.id.sun_rise_time_val));
        // 112 and 98 are the numbers of tagged row views checked for the sun and the moon. The
        // sun's rows must be at or above -18° altitude, the moon's at or above 0°.
        assertEquals(rows(sun, EventType.CurrentSun, -18), shownRows(details, "sun_item_row_", 112));
        assertEquals(rows(model.getCurrentData().getMoonTable(), EventType.CurrentMoon, 0), shownRows(details, "moon_item_row_", 98));
    }

    private static String text(Details details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** Entries the table tab takes: present, not the current place, high enough; for the moon only rise, set and marks. */
    private static int rows(RiseSetTable table, EventType current, float lowest) {
        int rows = 0;
        for (RiseSetEvent event : table.getEvents()) {
            EventType type = event.getType();
            // Moon phase marks are left out at any altitude.
            boolean phase = type == EventType.NewMoon || type == EventType.FirstQuarter || type == EventType.FullMoon || type == EventType.LastQuarter;
            // An event counts only if it is present, is not the body's current-position entry, is
            // not a phase, and is at or above lowest.
            if (!event.absent && type != current && !phase && event.getAltitude() >= lowest) rows++;
        }
        return rows;
    }

    private static int shownRows(Details details, String tag, int count) {
        int shown = 0;
        for (int i = 0; i < count; i++) {
            // The tag is looked up from the decor view, so every tag up to count - 1 must exist; a
            // missing one throws NullPointerException.
            if (details.getWindow().getDecorView().findViewWithTag(tag + i).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }
}
