/*
 * Round-trips the SDK's serialised forms: session and custom events through their CSV text, and
 * device attributes through the JSON sent to the server. The attribute JSON is read back by
 * Device's JSON constructor.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** The forms that events take in the session store and that attributes take on the wire. */
public class StoredFormsTest extends SdkTestCase {

    @Test
    public void eventsComeBackFromTheirCsvFormAndBadFramesAreRefused() throws Exception {
        SessionEvent tap = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP, 5L);
        tap.setMessageId("m1");
        tap.setNotificationId("n1");
        tap.setSessionHash("hash");
        // Compared as JSON text, so every field set above must survive the trip through CSV.
        assertEquals(tap.toJson().toString(), SessionEvent.createEventFromCsv(tap.toCsv()).toJson().toString());

        CustomEvent custom = new CustomEvent(EventSource.SOURCE_AMPLITUDE.getName(), "bought");
        // Custom events are compared with equals, so source and name must come back unchanged.
        assertEquals(custom, CustomEvent.createEventFromCsv(custom.toCsv()));

        // Each frame must raise ParseException from the parser its prefix selects. The frame
        // starting with other goes to the session parser.
        for (String frame : new String[] {"session,1100,5", "custom,a,b,1,null", "other,1100,5,null,null,null,h"}) {
            try {
                if (frame.startsWith("custom")) {
                    CustomEvent.createEventFromCsv(frame);
                } else {
                    SessionEvent.createEventFromCsv(frame);
                }
                fail(frame);
            } catch (ParseException expected) {
            }
        }
        try {
            // A source name the SDK does not know is refused at construction, not when the event
            // is written out.
            new CustomEvent("Nobody", "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void attributesSentComeBackTheSameFromTheServersJson() throws Exception {
        Device sent = new Device();
        // 86400000 ms is one day after the epoch, and the same Date must come back below.
        sent.setAttribute("joined", new Device.DateAttribute(new Date(86400000L)));
        sent.setAttribute("visits", new Device.ArrayAttribute<>(new ArrayList<>(Arrays.asList(new Date(0L), new Date(1000L))), Date.class));
        sent.setAttribute("name", new Device.GenericAttribute<>("Ann", String.class));
        JSONObject server = new JSONObject().put("device", new JSONObject().put("id", "d1")
                .put("custom", sent.getAttributeJson()));

        // The attributes are nested under device.custom, the shape of the server's reply that the
        // constructor parses.
        Device received = new Device(server);

        // Compared as JSON text, so dates, arrays and generic values must serialise identically
        // both ways.
        assertEquals(sent.getAttributeJson().toString(), received.getAttributeJson().toString());
        assertEquals(new Date(86400000L), received.getAttribute("joined").getValue());
    }
}
