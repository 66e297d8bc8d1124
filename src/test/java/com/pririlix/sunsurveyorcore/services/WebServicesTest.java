/*
 * Checks the timezone, altitude and address services against a LocalWebServices server loaded with
 * places.csv. Before each test, the server's base URL is written into the default preferences and
 * loaded into AppSettings, and the cache of each of the three services is cleared. Each request
 * then goes through await, which polls the shared answer slot that the listeners fill in. On
 * success that slot holds the service's answer, and on failure it holds the service's error value.
 */
package com.pririlix.sunsurveyorcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;

import settings.AppSettings;
import webservices.LocalWebServices;

/** The web services read real answers from the local stand-in server, and report it down. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private LocalWebServices server;
    /**
     * Single slot for the latest callback result; null means no answer has arrived yet, and await
     * resets it before each request.
     */
    private final Object[] answer = new Object[1];

    @Before
    public void startServer() throws IOException {
        server = new LocalWebServices(0, new InputStreamReader(LocalWebServices.class.getResourceAsStream("places.csv")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes the value synchronously, so the update on the next line reads this
        // server's address rather than a previous one.
        prefs.edit().putString(AppSettings.SERVICE_BASE_URL_KEY, server.getBaseUrl()).commit();
        AppSettings.getInstance().update(prefs);
        // Clearing the caches keeps an answer stored by an earlier test, possibly from a server
        // since stopped, from satisfying this test's request.
        TimezoneService.clearCache();
        AltitudeService.clearCache();
        AddressService.clearCache();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about five seconds in all. Each pass idles the
     * Robolectric main looper so that callbacks posted to it get to run. If nothing arrives in
     * time it returns null, which then fails the caller's assertEquals.
     */
    private Object await(Runnable request) throws InterruptedException {
        answer[0] = null;
        request.run();
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    /**
     * The listener stores either the zone id string or a Status, so callers can compare against a
     * success value or a failure value with the same call.
     */
    private Object timezone(double lat, double lng) throws InterruptedException {
        TimezoneService service = new TimezoneService("");
        service.setListener(new TimezoneService.Listener() {
            public void onTimezoneChanged(String id) { answer[0] = id; }
            public void onTimezoneFailed(TimezoneService.Status status) { answer[0] = status; }
        });
        return await(() -> service.requestTimezone(lat, lng));
    }

    private Object altitude(double lat, double lng) throws InterruptedException {
        // As with the timezone helper, the slot receives either a Double or an AltitudeError.
        AltitudeService service = new AltitudeService("");
        service.setCallback(new AltitudeService.AltitudeCallback() {
            public void onAltitudeUpdated(Double altitude) { answer[0] = altitude; }
            public void onAltitudeFailed(AltitudeService.AltitudeError error) { answer[0] = error; }
        });
        return await(() -> service.requestAltitude(lat, lng));
    }

    @Test
    public void timezoneOfNearestPlace() throws InterruptedException {
        // 48.9, 2.4 is not an exact entry; the answer comes from whichever place the server finds
        // nearest.
        assertEquals("Europe/Paris", timezone(48.9, 2.4));
    }

    @Test
    public void elevationOfNearestPlace() throws InterruptedException {
        assertEquals(1988.0, altitude(37.3, -107.8));
    }

    @Test
    public void addressAfterPlatformGeocoderFindsNone() throws Exception {
        AddressService service = new AddressService(RuntimeEnvironment.getApplication());
        service.setListener(new AddressService.Listener() {
            public void onAddressLookupStarted(AddressService.Request request) { }
            public void onAddressResolved(Address address) { answer[0] = address; }
        });
        Location location = new Location("");
        location.setLatitude(35.7);
        location.setLongitude(139.7);

        // The lookup has to fall through to the web service, since the platform geocoder finds
        // nothing here; the callback receives an Address whose locality is Tokyo.
        assertEquals("Tokyo", ((Address) await(() -> service.lookup(location))).getLocality());
        // geocodeWeb is called directly and returns the parsed body, whose first result's
        // geometry.location.lat should be -33.9249.
        JSONObject found = AddressService.geocodeWeb("cape town");
        assertEquals(-33.9249, found.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 1e-9);
        // A name the server does not know gives null rather than an exception.
        assertNull(AddressService.geocodeWeb("Atlantis"));
    }

    @Test
    public void failuresWhenServerIsDown() throws Exception {
        // The server is stopped before any request, and stopServer stops it a second time after
        // the test, so a repeated stop must be tolerated. The timezone and altitude services
        // report NETWORK_ERROR, while geocodeWeb has to throw an IOException.
        server.stop();
        assertEquals(TimezoneService.Status.NETWORK_ERROR, timezone(0, 0));
        assertEquals(AltitudeService.AltitudeError.NETWORK_ERROR, altitude(0, 0));
        try {
            AddressService.geocodeWeb("paris");
            throw new AssertionError("no failure");
        } catch (IOException expected) {
        }
    }
}
