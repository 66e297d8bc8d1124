/*
 * Checks the shared LocationBroker by registering one listener that records each callback as a
 * string, then sending it a named location, a plain location, a status change and, after the
 * listener is removed, one more location. The expected list shows three things: a named publish
 * reaches onLocationReceived with its label, a plain publish arrives with a null label, and
 * setLocationStatus arrives as onLocationFailed. It also checks that only the DEVICE publish moves
 * the last fix time, and that getLastLocation returns the object given to the final publish even
 * though no listener heard it.
 */
package com.dorrevan.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Every listener gets each location with its source, status and label, or the failed status. */
@RunWith(RobolectricTestRunner.class)
public class LocationBrokerTest {

    @Test
    public void deliversLocationsAndFailures() {
        // Each callback appends "source status label" or "failed status", so the final list
        // records both the order of calls and which callback fired.
        List<String> heard = new ArrayList<>();
        LocationBroker.Listener listener = new LocationBroker.Listener() {
            public void onLocationReceived(Location location, LocationBroker.LocationSource source, LocationBroker.LocationStatus status, String label) {
                heard.add(source + " " + status + " " + label);
            }

            public void onLocationFailed(LocationBroker.LocationSource source, LocationBroker.LocationStatus status) {
                heard.add("failed " + status);
            }
        };
        LocationBroker broker = LocationBroker.getInstance();
        Location saved = new Location("");
        broker.addListener(listener);
        // The baseline is read after registering; the MANUAL named publish must leave it
        // unchanged, while the DEVICE GPS_AUTO publish must raise it.
        long lastFix = LocationBroker.getLastFixTime();

        broker.publishNamedLocation(saved, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.LOADED, "Home");
        assertEquals(lastFix, LocationBroker.getLastFixTime());
        broker.publishLocation(new Location("gps"), LocationBroker.LocationSource.DEVICE, LocationBroker.LocationStatus.GPS_AUTO);
        assertTrue(LocationBroker.getLastFixTime() > lastFix);
        // A status change on its own reaches listeners through onLocationFailed, which gives the
        // third entry "failed SEARCH_RESULT".
        broker.setLocationStatus(LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.SEARCH_RESULT);
        broker.removeListener(listener);
        // The listener is already removed, so this publish adds nothing to heard, but it still
        // sets the broker's last location.
        broker.publishLocation(saved, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationStatus.MAP_MOVE);

        // publishLocation passes no label, and string concatenation renders the null label as
        // "null" in the second entry.
        assertEquals(List.of("MANUAL LOADED Home", "DEVICE GPS_AUTO null", "failed SEARCH_RESULT"), heard);
        assertSame(saved, broker.getLastLocation());
    }
}
