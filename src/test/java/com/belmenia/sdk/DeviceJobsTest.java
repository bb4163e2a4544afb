/*
 * Drives the SDK's device calls (user id, unique id, tags, typed attributes, location and the
 * geo-IP flag) after startEngine, then checks the device record that the shared test backend
 * holds. Each call queues work on the engine's executor, so every test runs drain before
 * asserting. Handlers report back through the small recorders Outcome and TagsInto.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceJobsTest extends SdkTestCase {

    /** Records what a handler was told: "ok" or the failure's message. */
    private static class Outcome implements Carnival.AttributesHandler {
        /**
         * Entries are appended in callback order, so a test can check both their count and their
         * sequence.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onFailure(Error error) {
            results.add(error.getMessage());
        }
    }

    @Test
    public void setTagsAndAnUncachedMessageScreenThrowNothingOnTheQueue() throws Exception {
        startEngine();
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        // Swaps the private executor for a pool with one thread, so queued jobs still run one
        // after another but any exception they throw is captured.
        java.lang.reflect.Field executor = Carnival.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(Carnival.getInstance(), new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable task, Throwable t) {
                // A task handed in through submit keeps its exception inside its Future, where
                // afterExecute would see a null t. get() rethrows that exception wrapped, and its
                // cause is recorded.
                try {
                    ((Future<?>) task).get();
                } catch (Exception e) {
                    thrown.add(e.getCause());
                }
            }
        });

        Carnival.setTags(Arrays.asList("salsa", "tango"));
        // This id was never cached by a getMessages call, yet the jobs the screen queues are
        // expected to finish without throwing.
        Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)
                .putExtra(Carnival.EXTRA_MESSAGE_ID, "uncached")).setup();
        drain();
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void setUserIdReachesTheDevice() throws Exception {
        startEngine();
        Carnival.setUserId("user-7", null);
        drain();
        assertEquals("user-7", serverDevice().getString("user_id"));
    }

    @Test
    public void setUniqueIdBeforeTheStartIsCarriedByTheRegistration() throws Exception {
        Carnival.setUniqueId("early");
        startEngine();
        // The first registration POST already carries the id that was set before the start, as
        // advertiser_id.
        assertEquals("early", backend.received("POST", "/v6/devices.json").get(0).body
                .getJSONObject("device").getString("advertiser_id"));

        // A change made after the start goes out as a device update, which is visible once drain
        // has run.
        Carnival.setUniqueId("later");
        drain();
        assertEquals("later", serverDevice().getString("advertiser_id"));
    }

    @Test
    public void tagsAreSetAndReadBack() throws Exception {
        startEngine();
        final AtomicReference<List<String>> set = new AtomicReference<>();
        final AtomicReference<List<String>> got = new AtomicReference<>();
        // setTagsWithResponse hands back the stored list, and getTags later reads it again in a
        // separate job.
        Carnival.setTagsWithResponse(Arrays.asList("news", "sport"), new TagsInto(set));
        drain();
        Carnival.getTags(new TagsInto(got));
        drain();

        assertEquals(Arrays.asList("news", "sport"), set.get());
        assertEquals(Arrays.asList("news", "sport"), got.get());
        // The server stores the tags as a JSON array that keeps the order given.
        assertEquals("[\"news\",\"sport\"]", serverDevice().getJSONArray("tags").toString());
    }

    @Test
    public void attributesOfEachTypeReachTheDeviceAndAnEmptyListRemovesOne() throws Exception {
        startEngine();
        Outcome outcome = new Outcome();
        Carnival.setAttribute("name", "Ann", outcome);
        Carnival.setAttribute("age", 31, outcome);
        Carnival.setAttribute("height", 1.5f, outcome);
        // As a worked value, a Date of 86400000 ms is sent as 86400, in whole seconds.
        Carnival.setAttribute("joined", new Date(86400000L), outcome);
        Carnival.setAttribute("vip", true, outcome);
        Carnival.setAttribute("sizes", new ArrayList<>(Arrays.asList(1, 2)), outcome);
        drain();

        JSONObject custom = serverDevice().getJSONObject("custom");
        // Each attribute becomes an object holding its value and a type name, and the string one
        // holds exactly these two keys.
        assertEquals("{\"value\":\"Ann\",\"type\":\"string\"}", custom.getJSONObject("name").toString());
        assertEquals(31, custom.getJSONObject("age").getInt("value"));
        assertEquals("float", custom.getJSONObject("height").getString("type"));
        assertEquals(86400, custom.getJSONObject("joined").getLong("value"));
        assertTrue(custom.getJSONObject("vip").getBoolean("value"));
        assertEquals("[1,2]", custom.getJSONObject("sizes").getJSONArray("value").toString());

        // Setting an empty list stores no empty array; it removes the attribute.
        Carnival.setAttribute("sizes", new ArrayList<Integer>(), outcome);
        drain();
        assertFalse(serverDevice().getJSONObject("custom").has("sizes"));
        // There are seven successes: six sets and the removal.
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "ok", "ok"), outcome.results);
    }

    @Test
    public void removingAnUnknownAttributeFailsAndAnUnsupportedListThrows() throws Exception {
        startEngine();
        Outcome outcome = new Outcome();
        Carnival.removeAttribute("missing", outcome);
        drain();
        // Removing an attribute the device lacks reaches onFailure with this message.
        assertEquals(Arrays.asList("Attribute 'missing' not found on this device."), outcome.results);

        try {
            // A list of Long is rejected on the calling thread, so fail() runs only if the call
            // returns normally.
            Carnival.setAttribute("longs", new ArrayList<>(Arrays.asList(1L)), outcome);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void locationIsPostedAndGeoIpTrackingTurnedOff() throws Exception {
        startEngine();
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.25);
        // As a worked value, a location time of 5000 ms is posted as a date of 5.
        location.setTime(5000L);
        Carnival.updateLocation(location);
        Carnival.setGeoIpTrackingEnabled(false);
        drain();

        JSONObject posted = backend.received("POST", "/locations.json").get(0).body.getJSONObject("location");
        assertEquals("51.5", posted.getString("latitude"));
        assertEquals("-0.25", posted.getString("longitude"));
        assertEquals(5, posted.getLong("date"));
        // Turning geo-IP tracking off shows up on the device as disabled_geoip_tracking set to
        // true.
        assertTrue(serverDevice().getBoolean("disabled_geoip_tracking"));
    }

    private static class TagsInto implements Carnival.TagsHandler {
        /**
         * The holder that the test reads after drain.
         */
        private final AtomicReference<List<String>> into;

        TagsInto(AtomicReference<List<String>> into) {
            this.into = into;
        }

        @Override
        public void onSuccess(List<String> tags) {
            into.set(tags);
        }

        @Override
        public void onFailure(Error error) {
            // Any failure stops the test at once with the handler's message.
            fail(error.getMessage());
        }
    }
}
