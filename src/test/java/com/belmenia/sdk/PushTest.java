/*
 * Drives the SDK's push handling end to end under Robolectric. Each test starts the engine against
 * the local back end and feeds push payloads to GcmIntentService as string bundles. It then checks
 * the notifications the shadow NotificationManager holds and the intents their PendingIntents
 * carry. Message pushes only work once addMessage has put the message on the back end, because the
 * back end serves a message by the id of one of its notifications. Notifications pile up across
 * receive calls within one test, and the static Listener.takesOver is shared state that a test
 * sets before the push it governs.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.belmenia.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends SdkTestCase {

    /** An app's listener: takes the message over when told to. */
    public static class Listener extends CarnivalMessageListener {
        /**
         * Static because only the class, not an instance, is handed to setMessageReceivedListener.
         * Nothing resets it between tests, so a test that sets it true should set it back.
         */
        static boolean takesOver;

        @Override
        public boolean onMessageReceived(Context context, Bundle extras, Message message) {
            // True means the app handles the message itself, and the tests then expect no
            // notification to be posted.
            return takesOver;
        }
    }

    /**
     * Arguments alternate key and value, so an odd count throws at keysAndValues[i + 1]. The list
     * returned holds every notification posted so far in the test, not just this push's. The third
     * push of a test therefore reads its own notification at get(2).
     */
    private List<Notification> receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every push goes to a newly set up service, so nothing carries over inside the service
        // from one push to the next.
        Robolectric.setupService(GcmIntentService.class).onMessageReceived("sender", data);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void addMessage(String id, String type, String notificationId) throws Exception {
        // The card image URL points at this back end, so a test can serve the picture with
        // putFile. The single notification entry is what a later push with "_nid" equal to
        // notificationId is matched against.
        backend.addMessage(deviceId(), MessagesTest.message(id).put("type", type)
                .put("card_image_url", backend.url() + "/image.png")
                .put("notifications", new JSONArray().put(new JSONObject().put("id", notificationId))));
    }

    /** The intent the notification starts last, behind any back stack. */
    private Intent opened(Notification notification) {
        // With a back stack the PendingIntent saves several intents, and the screen actually shown
        // is the last one.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void aHeartbeatShowsNothingAndALinkPushOpensItsUrl() throws Exception {
        startEngine();
        // A heartbeat push must post nothing at all.
        assertTrue(receive("heartbeat", "TRUE").isEmpty());

        // A "_u" URL makes the notification open that URL with ACTION_VIEW rather than a screen of
        // the app.
        Notification link = receive("_u", backend.url() + "/news", "alert", "Read this").get(0);
        assertEquals(Intent.ACTION_VIEW, opened(link).getAction());
        assertEquals(backend.url() + "/news", opened(link).getDataString());
    }

    @Test
    public void theSoundFollowsTheRingerModeAndThePayload() throws Exception {
        startEngine();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        String url = backend.url() + "/news";
        // Each push has its own "_nid", and the reads at index 0, 1 and 2 rely on each one posting
        // a separate notification. In normal ringer mode "default" gives DEFAULT_ALL, while a URL
        // becomes the notification's sound URI.
        assertEquals(Notification.DEFAULT_ALL, receive("_u", url, "_nid", "1", "sound", "default").get(0).defaults);
        assertEquals(Uri.parse(url + ".mp3"), receive("_u", url, "_nid", "2", "sound", url + ".mp3").get(1).sound);

        // In silent mode the same "default" payload keeps only vibration and lights, with no sound
        // flag.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Notification silent = receive("_u", url, "_nid", "3", "sound", "default").get(2);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, silent.defaults);
    }

    @Test
    public void aMessagePushIsFetchedShownWithTheAppNameAlertBadgeAndIconAndBroadcast() throws Exception {
        // The icon is set before startEngine, and the posted notification must still use it.
        Carnival.setNotificationIcon(R.drawable.carnival_call_accept);
        startEngine();
        addMessage("m1", Message.TYPE_TEXT, "n1");
        // The receiver has to be registered before the push to catch the broadcast. Delivery
        // happens on the main looper, hence the idle below.
        List<Intent> broadcasts = localBroadcasts(Global.CARNIVAL_MESSAGE_RECEIVED);

        Notification notification = receive("_nid", "n1", "alert", "Hello", "badge", "3").get(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The push carries no title, so the title falls back to the app's label.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // The alert is the collapsed text, while the expanded text comes from the message fetched
        // from the back end.
        assertEquals("Body m1", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // "badge" becomes the notification's number, 3 here.
        assertEquals(3, notification.number);
        assertEquals(R.drawable.carnival_call_accept, notification.getSmallIcon().getResId());
        assertEquals(MessageActivity.class.getName(), opened(notification).getComponent().getClassName());
        assertEquals("m1", opened(notification).getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
        Intent broadcast = broadcasts.get(0);
        assertEquals("com.belmenia.MessageIntent", broadcast.getAction());
        assertEquals("m1", new JSONObject(broadcast.getStringExtra(Global.CARNIVAL_MESSAGE)).getString("id"));

        // A later message's notification leaves this one opening its own message.
        Thread.sleep(5);
        addMessage("m2", Message.TYPE_TEXT, "n2");
        receive("_nid", "n2", "alert", "Again");
        // The first notification must still open m1, so the second notification's PendingIntent
        // did not overwrite its extras.
        assertEquals("m1", opened(notification).getStringExtra("com.belmenia.sdk.MESSAGE_ID"));
    }

    @Test
    public void anImageMessageShowsItsFetchedPictureAndAFakeCallOpensTheCallScreen() throws Exception {
        startEngine();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a 4x4 RGB PNG and serves it at the path the message's card_image_url names.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.putFile("/image.png", png.toByteArray());
        addMessage("i1", Message.TYPE_IMAGE, "n1");
        addMessage("c1", Message.TYPE_FAKE_CALL_MESSAGE, "n2");

        Notification image = receive("_nid", "n1", "alert", "Look").get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), image.extras.getString(Notification.EXTRA_TEMPLATE));
        // Exactly one GET shows the picture was fetched, and fetched only once.
        assertEquals(1, backend.received("GET", "/image.png").size());

        // Index 1 because the image notification already sits at index 0.
        Notification call = receive("_nid", "n2", "alert", "Call").get(1);
        assertEquals(FakePhoneCallActivity.class.getName(), opened(call).getComponent().getClassName());
        // The caller name shown on the call screen is taken from the message's title.
        assertEquals("Title c1", opened(call).getStringExtra(FakePhoneCallActivity.EXTRA_CALLER_NAME));
    }

    @Test
    public void anAppListenerThatTakesTheMessageOverKeepsTheNotificationBack() throws Exception {
        startEngine();
        addMessage("m1", Message.TYPE_TEXT, "n1");
        Carnival.setMessageReceivedListener(Listener.class);

        Listener.takesOver = true;
        // Both pushes use notification n1. The first one is taken over and posts nothing, so the
        // second one's notification is the only one in the list.
        assertTrue(receive("_nid", "n1", "alert", "Hello").isEmpty());
        Listener.takesOver = false;
        assertEquals(1, receive("_nid", "n1", "alert", "Hello").size());
    }

    @Test
    public void aRefreshedTokenIsPutAndAnUnchangedOneIsNot() throws Exception {
        startEngine();
        GcmInstanceIdService service = Robolectric.setupService(GcmInstanceIdService.class);
        // PUTs made while starting the engine are counted first, so only those caused by
        // onTokenRefresh are compared.
        int puts = backend.received("PUT", deviceId() + ".json").size();

        // The token has not changed, so no PUT is expected.
        service.onTokenRefresh();
        assertEquals(puts, backend.received("PUT", deviceId() + ".json").size());

        // Play services renew the token.
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        // With the cached instance-id data cleared, the refresh yields a token different from the
        // stored one, which must be PUT once.
        service.onTokenRefresh();
        assertEquals(puts + 1, backend.received("PUT", deviceId() + ".json").size());
        // The server's device must now hold the token the SDK stores locally.
        assertEquals(new Device().getToken(), serverDevice().getString("token"));
    }
}
