/*
 * Builds a payload, turns it into text with toString, feeds that text back to parse and compares
 * each field with a delta of 0, so any loss of precision in the text form fails the test.
 */
package com.pririlix.sunsurveyorcore.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved location's text parses back to it; text without a location is refused. */
@RunWith(RobolectricTestRunner.class)
public class LocationPayloadTest {

    @Test
    public void parsesItsText() throws LocationFormatException {
        LocationPayload payload = LocationPayload.parse(new LocationPayload("Peak", 46.5, 8.0, 4158).toString());
        assertEquals("Peak", payload.name);
        assertEquals(46.5, payload.latitude, 0);
        assertEquals(8.0, payload.longitude, 0);
        assertEquals(4158, payload.altitude, 0);
    }

    @Test(expected = LocationFormatException.class)
    public void refusesTextWithoutLocation() throws LocationFormatException {
        // Only a name is given, so parse must throw; returning normally fails the test.
        LocationPayload.parse("{\"name\":\"Peak\"}");
    }
}
