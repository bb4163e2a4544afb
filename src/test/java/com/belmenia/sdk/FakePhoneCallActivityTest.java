/*
 * Checks the fake incoming-call screen built from a fake-call message. The screen shows the
 * message title as the caller and its text as the status, marks the message read on the backend,
 * and rings until answered. Accepting stops the ring, shows the connecting text, hides the accept
 * button and starts the video. Declining finishes the screen.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class FakePhoneCallActivityTest extends SdkTestCase {

    /**
     * Builds a fake-call message, opens the call screen on it and drains its jobs. Before that, it
     * registers the default ringtone with the media player and sets the ring stream to volume 5.
     */
    private FakePhoneCallActivity call() throws Exception {
        // The device's default ringtone, as Robolectric's media player needs to be told of it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The title and text become the caller name and the status, and card_media_url points the
        // video at the backend.
        Message message = new Message(MessagesTest.message("c1").put("type", Message.TYPE_FAKE_CALL_MESSAGE)
                .put("title", "Alice").put("text", "Incoming video call")
                .put("card_media_url", backend.url() + "/call.mp4"));
        // buildBundle packs the message into the extras that the screen reads.
        Intent intent = new Intent(app, FakePhoneCallActivity.class).putExtras(FakePhoneCallActivity.buildBundle(message));
        FakePhoneCallActivity activity = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup().get();
        // drain lets the job that marks the message read reach the backend.
        drain();
        return activity;
    }

    @Test
    public void acceptingTheCallConnectsAndStartsTheVideo() throws Exception {
        startEngine();
        // The backend needs this message so that it can be marked read.
        backend.addMessage(deviceId(), MessagesTest.message("c1"));
        FakePhoneCallActivity activity = call();

        assertEquals("Alice", ((TextView) activity.findViewById(R.id.callerNameTextView)).getText().toString());
        TextView status = activity.findViewById(R.id.callStatusTextView);
        assertEquals("Incoming video call", status.getText().toString());
        assertTrue(backend.message(deviceId(), "c1").getBoolean("is_read"));
        // Taken from the screen's private ringtone field.
        Ringtone ringtone = ReflectionHelpers.getField(activity, "ringtone");
        assertTrue(ringtone.isPlaying());

        activity.findViewById(R.id.callAcceptButton).performClick();

        assertFalse(ringtone.isPlaying());

        assertEquals(activity.getString(R.string.carnival_call_status_connecting), status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.callAcceptButton).getVisibility());
        VideoView video = activity.findViewById(R.id.videoView);
        // The VideoView's state shows that playback was started.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void decliningTheCallFinishes() throws Exception {
        startEngine();
        // No backend message is added, because declining needs none.
        FakePhoneCallActivity activity = call();
        activity.findViewById(R.id.callDeclineButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
