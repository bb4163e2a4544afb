/*
 * Base for the SDK tests run under Robolectric. Before each test it empties the back end and
 * clears the SDK's static state; after each test it lets pending work finish and then stops the
 * engine. Subclasses call startEngine first, and call drain after any action that queues requests.
 * Requests run on the SDK's executor and post their results to the main looper, so assertions made
 * without draining can see stale state. The helpers read back what the back end received and
 * stored.
 */
package com.belmenia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belmenia.standin.BackendStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Points the SDK at a freshly emptied back end stand-in and gives each test the SDK's process-wide
 * state as a newly started app has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Must keep its full length: startEngine rejects a key one character shorter, and the back end
     * builds its expected Basic credentials by splitting the key at character 12.
     */
    static final String APP_KEY = "abcdefghijkl0123456789abcdefghijklmnopqr";

    protected BackendStandIn backend;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        backend = BackendStandIn.start(APP_KEY);
        // These statics outlive a test in the same JVM, so each one is put back to its starting
        // value here.
        EventTracker.instance = null;
        Carnival.stopEngine();
        Global.setBaseURL(backend.url());
        RequestRunnable.setApiClient(null);
        GCMHelper.setGcmProjectId(null);
        Message.setUnreadMessageCount(0);
        // Local broadcasts outlive a test: start each one without the receivers of the last.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the private singleton field makes the next getInstance build a new manager with
        // no receivers.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownSdk() throws Exception {
        // drain submits to the engine's executor queue, so it only runs when the engine is
        // started.
        if (Carnival.getInstance().isStarted()) {
            drain();
        }
        Carnival.stopEngine();
    }

    protected void startEngine() throws Exception {
        Carnival.startEngine(app, APP_KEY);
        drain();
    }

    /** Runs the SDK's queued requests and the main-thread work they post, until both are idle. */
    protected void drain() throws Exception {
        // Each round waits for an empty task submitted behind the work already queued, then runs
        // the main looper. The next round catches requests that the main-thread work queued. get
        // throws TimeoutException if the queue does not reach the task within 10 seconds.
        for (int i = 0; i < 3; i++) {
            Carnival.getInstance().getExecutorQueue().submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The local broadcasts of this action sent from now on, as the main thread delivers them. */
    protected List<Intent> localBroadcasts(String action) {
        // The main looper fills this list, so read it only after an idle or a drain.
        final List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    protected String deviceId() {
        return new Device().getDeviceId();
    }

    protected JSONObject serverDevice() {
        return backend.device(deviceId());
    }

    /** The session or custom events ("events" or "custom_events") of every session posted. */
    protected List<JSONObject> posted(String kind) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Every POST to /sessions.json must hold session.<kind> as an array, otherwise
        // getJSONArray throws JSONException. Events come out in the order they were posted.
        for (BackendStandIn.Received post : backend.received("POST", "/sessions.json")) {
            JSONArray list = post.body.getJSONObject("session").getJSONArray(kind);
            for (int i = 0; i < list.length(); i++) {
                events.add(list.getJSONObject(i));
            }
        }
        return events;
    }

    protected JSONObject find(List<JSONObject> events, String key, String value) {
        for (JSONObject event : events) {
            // Returns the first event whose key equals value, or null. A missing key reads as ""
            // through optString, and a null value throws NullPointerException.
            if (value.equals(event.optString(key))) {
                return event;
            }
        }
        return null;
    }
}
