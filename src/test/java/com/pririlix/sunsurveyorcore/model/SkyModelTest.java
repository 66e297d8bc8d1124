/*
 * Checks SkyModel end to end for one southern-hemisphere site and time. updateModel recomputes the
 * sun snapshots, the solstice data, the galactic-centre sky data and the moon phase list, then
 * notifies listeners. The test registers one listener twice and runs one update. It then reads
 * what the model keeps from that update, and finally runs DelayedUpdate to get the culmination
 * altitude.
 */
package com.pririlix.sunsurveyorcore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SkyModelTest {
    @Test
    public void updateRecomputesTheSkyAndTellsListeners() throws Exception {
        // A dark-sky site in the southern winter, when the galactic centre rides high at night.
        Location site = new Location("");
        site.setLatitude(-30.0);
        site.setLongitude(21.0);
        SkyModel model = SkyModel.getInstance();
        model.setTimezone(TimeZone.getTimeZone("Africa/Johannesburg"));
        List<SkyModel> heard = new ArrayList<SkyModel>();
        SkyModel.ModelListener listener = heard::add;
        model.addListener(listener);
        // The same listener is added twice, yet heard gets a single entry, so a repeated listener
        // is notified once.
        model.addListener(listener);
        long now = SunMoonCalculatorTest.at("Africa/Johannesburg", "2024-06-21 18:00");
        model.updateModel(null, site, now);
        assertEquals(1, heard.size());

        SkySnapshot sun = model.getSnapshots().getCurrentSun();
        assertEquals(RiseSetState.StateNormal, sun.getState());
        assertTrue(sun.getBody(BodyInfo.BodyType.Sunrise).getTime() < now);
        // The June solstice instant must lie within one hour, 3600000 ms, of the expected UTC
        // time.
        assertEquals(SunMoonCalculatorTest.at("UTC", "2024-06-20 20:51"), model.getJuneTime(), 3600000L);
        // In the southern hemisphere the June day is shorter than the December day.
        assertTrue(dayLength(model.getSnapshots().getJune()) < dayLength(model.getSnapshots().getDecember()));

        SunDetails milkyWay = model.getState().getSkyData().getSun();
        assertEquals(RiseSetState.StateNormal, milkyWay.getRiseSetState());
        // At the 18:00 update time, both the sky data's rise and set lie ahead, with the set after
        // the rise.
        assertTrue(milkyWay.getRiseTime() > now && milkyWay.getSetTime() > milkyWay.getRiseTime());
        assertEquals(now, model.getState().getSkyData().getBodies().get(0).getTime());
        // The snapshot holds 16 phase entries.
        assertEquals(16, model.getState().getSnapshot().getPhases().size());

        final float[] culmination = new float[1];
        // The callback writes the altitude into a one-element array, because a lambda can only
        // change captured state through such a holder.
        new ModelUpdates.DelayedUpdate((altitude, magnetic, trueAzimuth) -> culmination[0] = altitude).run();
        // Culmination altitude is 90 - |latitude - declination| = 90 - |-30 + 29.0|.
        assertEquals(89.0, culmination[0], 0.2);
        // Removed so the singleton does not keep notifying this test's listener.
        model.removeListener(listener);
    }

    private static long dayLength(SkySnapshot day) {
        return day.getBody(BodyInfo.BodyType.Sunset).getTime() - day.getBody(BodyInfo.BodyType.Sunrise).getTime();
    }
}
