/*
 * message() builds the JSON that a message is made from, and the tests either put it on the
 * backend or parse it directly. They check that getMessages returns, caches and counts unread
 * messages, and that an unchanged unread count is not broadcast again. They also check that reads
 * and deletes reach the server, that a Message survives a Parcel and its own JSON, and that it
 * sorts by creation time and reads its date as UTC. A reply that lacks the list must fail.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest extends SdkTestCase {

    /**
     * The title and text derive from the id, so m1 gives Title m1 and Body m1, and fg and bg are
     * six-digit hex colours. put returns the same object, so callers can chain more fields.
     */
    static JSONObject message(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "Title " + id).put("text", "Body " + id)
                .put("type", Message.TYPE_TEXT).put("fg", "ffffff").put("bg", "336699");
    }

    private ArrayList<Message> fetchMessages() throws Exception {
        // Filled by onSuccess and read after drain, while onFailure fails the test.
        final AtomicReference<ArrayList<Message>> list = new AtomicReference<>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                list.set(messages);
            }

            @Override
            public void onFailure(Error error) {
                fail(error.getMessage());
            }
        });
        drain();
        return list.get();
    }

    @Test
    public void getMessagesHandsOverTheListCachesItAndSetsTheUnreadCount() throws Exception {
        startEngine();
        backend.addMessage(deviceId(), message("m1"));
        // With one read and one unread message, the unread count comes out as 1.
        backend.addMessage(deviceId(), message("m2").put("is_read", true));

        ArrayList<Message> messages = fetchMessages();

        assertEquals(2, messages.size());
        // The list keeps the backend's order, with m1 first.
        assertEquals("Body m1", messages.get(0).getText());
        assertNotNull(Carnival.getInstance().getCachedMessage("m2"));
        // The count is read straight after the fetch, with no further drain.
        assertEquals(1, Carnival.getUnreadMessageCount());
    }

    @Test
    public void aChangedUnreadCountIsBroadcastOnce() throws Exception {
        startEngine();
        List<Intent> counts = localBroadcasts(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
        backend.addMessage(deviceId(), message("m1"));

        // Two counts of the same inbox give one broadcast, because the second finds the count
        // unchanged.
        Carnival.getUnreadMessageCount();
        drain();
        Carnival.getUnreadMessageCount();
        drain();

        assertEquals(1, counts.size());
        // Using -1 as the default makes a missing extra fail the check.
        assertEquals(1, counts.get(0).getIntExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, -1));
    }

    @Test
    public void markingReadAndDeletingReachTheServer() throws Exception {
        startEngine();
        backend.addMessage(deviceId(), message("m1"));
        backend.addMessage(deviceId(), message("m2"));
        ArrayList<Message> messages = fetchMessages();
        final List<String> calls = new ArrayList<>();

        Carnival.setMessageRead(messages.get(0), new Carnival.MessagesReadHandler() {
            @Override
            public void onSuccess() {
                calls.add("read");
            }

            @Override
            public void onFailure(Error error) {
                fail(error.getMessage());
            }
        });
        // Both jobs are queued before drain, and their handlers run in the order the jobs were
        // submitted.
        Carnival.deleteMessage(messages.get(1), new Carnival.MessageDeletedHandler() {
            @Override
            public void onSuccess() {
                calls.add("deleted");
            }

            @Override
            public void onFailure(Error error) {
                fail(error.getMessage());
            }
        });
        drain();

        assertEquals(Arrays.asList("read", "deleted"), calls);
        // The local Message is updated as well as the server's copy.
        assertTrue(messages.get(0).isRead());
        assertTrue(backend.message(deviceId(), "m1").getBoolean("is_read"));
        assertNull(backend.message(deviceId(), "m2"));
        assertEquals(1, Carnival.getUnreadMessageCount());
    }

    @Test
    public void aMessageSurvivesAParcelAndSortsByCreation() throws Exception {
        Message later = new Message(message("m1").put("created_at", "2026-03-02T10:00:00Z")
                .put("custom", new JSONObject().put("offer", "10%")));
        Message earlier = new Message(message("m2").put("created_at", "2026-03-01T10:00:00Z"));

        Parcel parcel = Parcel.obtain();
        later.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, because writing left the position at the end.
        parcel.setDataPosition(0);
        Message copy = Message.CREATOR.createFromParcel(parcel);

        assertEquals(later, copy);
        // The custom attributes survive the round trip.
        assertEquals("10%", copy.getAttributes().get("offer"));
        List<Message> sorted = new ArrayList<>(Arrays.asList(later, earlier));
        // Sorting goes by created_at, earliest first, whatever the list order was.
        Collections.sort(sorted);
        assertEquals(Arrays.asList(earlier, later), sorted);
    }

    @Test
    public void aMessageReadsItsDateAsUtcAndKeepsItsFieldsThroughItsJson() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With a default zone other than UTC, a time ending in Z must still give the same instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Message message = new Message(message("m1").put("share", true).put("created_at", "2026-03-02T10:00:00Z"));
            // The milliseconds of that Z time, unaffected by the default zone.
            assertEquals(1772445600000L, message.getCreatedAt().getTime());

            // Going through toJSON and then the JSON constructor keeps the date and the share
            // flag.
            Message copy = new Message(message.toJSON());
            assertEquals(message.getCreatedAt(), copy.getCreatedAt());
            assertTrue(copy.isShareable());
        } finally {
            // Restored so that later tests see the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aReplyWithoutTheListIsAFailure() throws Exception {
        startEngine();
        // Replaces the shared API client so that only the messages list request gets an empty
        // object, while other GETs go through.
        RequestRunnable.setApiClient(new ApiClientImpl(APP_KEY) {
            @Override
            public JSONObject get(String url) throws IOException {
                return url.endsWith("/messages.json") ? new JSONObject() : super.get(url);
            }
        });
        final List<String> calls = new ArrayList<>();
        Carnival.getMessages(new Carnival.MessagesHandler() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                calls.add("success");
            }

            @Override
            public void onFailure(Error error) {
                calls.add("failure");
            }
        });
        drain();
        // Only onFailure runs when the reply lacks the list.
        assertEquals(Arrays.asList("failure"), calls);
    }
}
