/*
 * Exercises sessions and in-app notifications under Robolectric. Starting an Activity opens a
 * session, stopping or finishing the last one ends it, and custom events logged in between travel
 * out with the end. In-app messages come from the backend at session start and are shown as window
 * views; these tests find them by title, then tap and swipe them and check the impression and tap
 * events. drain runs queued SDK jobs, while idling the main looper lets posted UI work and
 * animations run.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmenia.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EventsTest extends SdkTestCase {

    private ActivityController<Activity> openActivity() throws Exception {
        // setup runs create, start and resume, and that opens the session.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        drain();
        // An in-app notification that arrives before the window is up retries every 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return controller;
    }

    /** The root of the in-app notification showing this title, or null. */
    private View inApp(String title) {
        // Searches every window root the process has added, so a notification added as its own
        // window is found.
        for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView titleView = view.findViewById(R.id.titleTextView);
            // A view with the same title that is hidden does not count.
            if (titleView != null && view.getVisibility() == View.VISIBLE && title.equals(titleView.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void customEventsReachTheSessionsWithTheirSourceAndEmptyOnesAreDropped() throws Exception {
        startEngine();
        Carnival.logEvent("x");
        Carnival.logEvent(EventSource.SOURCE_MIXPANEL, "y");
        // An empty name is dropped: three calls produce two posted events.
        Carnival.logEvent("");
        drain();

        List<JSONObject> custom = posted("custom_events");
        assertEquals(2, custom.size());
        // An event logged without a source carries no source key at all.
        assertFalse(find(custom, "name", "x").has("source"));
        assertEquals("Mixpanel", find(custom, "name", "y").getString("source"));
    }

    @Test
    public void anImpressionIsASessionEventWithItsCodeAndMessage() throws Exception {
        startEngine();
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW,
                new Message(MessagesTest.message("m1")));
        drain();
        // The enum's int code 2001 shows up as the string code of a session event that holds the
        // message's id.
        assertEquals("m1", find(posted("events"), "code", "2001").getString("message_id"));
    }

    @Test
    public void anActivityOpensAndClosesASessionCarryingTheEventsBetween() throws Exception {
        startEngine();
        ActivityController<Activity> controller = openActivity();
        JSONObject start = find(posted("events"), "code", SessionEvent.EVENT_SESSION_START);
        Carnival.logEvent("inside");
        drain();
        // Custom events are held back during the session, so nothing has been posted yet.
        assertTrue(posted("custom_events").isEmpty());

        // The one-second wait lets the end event's value reach at least 1.
        Thread.sleep(1000);
        controller.pause().stop();
        drain();

        JSONObject end = find(posted("events"), "code", SessionEvent.EVENT_SESSION_END);
        // The start and the end share one session_hash, which ties them to the same session.
        assertEquals(start.getString("session_hash"), end.getString("session_hash"));
        assertTrue(end.getLong("value") >= 1);
        // The held custom event goes out once, together with the session end.
        assertEquals(1, posted("custom_events").size());
        assertEquals("inside", posted("custom_events").get(0).getString("name"));
    }

    @Test
    public void finishingTheLastActivityPostsTheSessionEnd() throws Exception {
        startEngine();
        ActivityController<Activity> controller = openActivity();
        // Finishing and destroying the only Activity still posts a session end.
        controller.get().finish();
        controller.pause().stop().destroy();
        drain();
        assertNotNull(find(posted("events"), "code", SessionEvent.EVENT_SESSION_END));
    }

    @Test
    public void aSessionStartShowsTheInAppMessageAndRecordsItsImpression() throws Exception {
        startEngine();
        // The message is on the backend before the Activity starts, so the fetch at session start
        // finds it.
        backend.addMessage(deviceId(), MessagesTest.message("m1"));
        ActivityController<Activity> controller = openActivity();

        View shown = inApp("Title m1");
        assertEquals("Body m1", ((TextView) shown.findViewById(R.id.bodyTextView)).getText().toString());
        // The message stays inside the app.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // A pause without a stop, as behind a system dialog, leaves it listening.
        controller.pause().resume();
        // m2 exists only on the server; turning in-app notifications off and back on makes the SDK
        // fetch again.
        backend.addMessage(deviceId(), MessagesTest.message("m2"));
        Carnival.setInAppNotificationsEnabled(false);
        Carnival.setInAppNotificationsEnabled(true);
        drain();
        assertNotNull(inApp("Title m2"));
        controller.pause().stop();
        drain();
        // The impression of m1, with the in-app code, is found among the events posted once the
        // session has ended.
        assertEquals("2001", find(posted("events"), "message_id", "m1").getString("code"));
    }

    @Test
    public void aDisplayListenerCanVetoItAndReenablingFetchesAgain() throws Exception {
        startEngine();
        backend.addMessage(deviceId(), MessagesTest.message("m1"));
        Carnival.setOnInAppNotificationDisplayListener(new Carnival.OnInAppNotificationDisplayListener() {
            @Override
            public boolean shouldPresentInAppNotification(Message message) {
                // Vetoing every message means each one is fetched but never shown.
                return false;
            }
        });
        openActivity();
        assertNull(inApp("Title m1"));

        Carnival.setInAppNotificationsEnabled(false);
        Carnival.setInAppNotificationsEnabled(true);
        drain();
        // One fetch happens at session start and one after notifications are turned back on.
        assertEquals(2, backend.received("GET", "/in_app_message.json").size());
    }

    @Test
    public void itsButtonOpensTheMessageOrTheFakeCallAndRecordsTheTap() throws Exception {
        startEngine();
        backend.addMessage(deviceId(), MessagesTest.message("m1"));
        ActivityController<Activity> controller = openActivity();
        // A plain message's button opens it inside the app and passes its id.
        inApp("Title m1").findViewById(R.id.interactionButton).performClick();
        // Idling the main looper runs the click's posted work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m1", shadowOf(controller.get()).getNextStartedActivity()
                .getStringExtra("com.belmenia.sdk.MESSAGE_ID"));

        // A fake-call message's button starts the call screen instead.
        backend.addMessage(deviceId(), MessagesTest.message("c1").put("type", Message.TYPE_FAKE_CALL_MESSAGE));
        Carnival.setInAppNotificationsEnabled(false);
        Carnival.setInAppNotificationsEnabled(true);
        drain();
        inApp("Title c1").findViewById(R.id.interactionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FakePhoneCallActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop();
        drain();
        List<String> tapped = new ArrayList<>();
        for (JSONObject event : posted("events")) {
            if (event.getString("code").equals(SessionEvent.EVENT_IN_APP_TAP)) {
                tapped.add(event.getString("message_id"));
            }
        }
        // The list is sorted because the order of the two tap events is not checked.
        Collections.sort(tapped);
        assertEquals(Arrays.asList("c1", "m1"), tapped);
    }

    @Test
    public void aSwipeDismissesIt() throws Exception {
        startEngine();
        backend.addMessage(deviceId(), MessagesTest.message("m1"));
        openActivity();
        View button = inApp("Title m1").findViewById(R.id.interactionButton);

        long now = SystemClock.uptimeMillis();
        // The touches go to the button, a child of the view that can be dismissed. The raw x moves
        // 990 px, which the test expects to pass both the slop and half the view's width.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1000, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1000, 10, 0));
        // A second of looper time covers the slide-out animation and its end callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(inApp("Title m1"));
        // After the dismissal, no receiver for configuration changes is left registered on the
        // app.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
    }

    @Test
    public void aDismissedNotificationShowsAgain() throws Exception {
        startEngine();
        // Built directly with only a title, over the Activity that openActivity returns.
        InAppNotification notification = new InAppNotification.Builder(openActivity().get()).setTitle("again").build();
        notification.show();
        notification.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Dismissal removes the view once the looper has run.
        assertNull(inApp("again"));

        // The same instance can be shown again after it has been dismissed.
        notification.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(inApp("again"));
    }
}
