/*
 * Tests the message screen opened from a cached Message. cached() puts a message on the backend
 * and fetches the inbox so that getCachedMessage can return it, and open() starts the screen and
 * drains its queued jobs. The tests cover the WebView page, the coloured title, read marking with
 * its local broadcast and detail impression, deep links and link URLs, the share item, and the
 * error layout with its retry.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.belmenia.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MessageActivityTest extends SdkTestCase {

    private Message cached(JSONObject json) throws Exception {
        backend.addMessage(deviceId(), json);
        // The handler is null because the fetch runs only to fill the cache.
        Carnival.getMessages(null);
        drain();
        // Returns the instance that the fetch cached under this id.
        return Carnival.getInstance().getCachedMessage(json.getString("id"));
    }

    private MessageActivity open(Message message, Bundle extras) throws Exception {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.intentForMessage(app, extras, message)).setup().get();
        drain();
        return activity;
    }

    @Test
    public void showsTheMessagePageInItsColoursAndMarksItRead() throws Exception {
        startEngine();
        Message message = cached(MessagesTest.message("m1"));
        // The listener is set up before the screen opens, so the read broadcast is caught.
        List<Intent> read = localBroadcasts(Carnival.ACTION_MESSAGE_READ);

        MessageActivity activity = open(message, null);

        WebView webView = activity.findViewById(R.id.webView);
        // A plain message's body is loaded as data with a base URL rather than fetched by URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Body m1"));
        Spanned title = (Spanned) activity.getActionBar().getTitle();
        assertEquals("Title m1", title.toString());
        // As a worked value, the message's fg of ffffff becomes the opaque colour 0xFFFFFFFF on
        // the title.
        assertEquals(0xFFFFFFFF, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue(backend.message(deviceId(), "m1").getBoolean("is_read"));
        assertEquals(1, read.size());
        // The code 2002 marks this as a detail-view impression of m1.
        assertEquals("m1", find(posted("events"), "code", "2002").getString("message_id"));
    }

    @Test
    public void aDeepLinkOpensOutsideAndALinkMessageLoadsItsUrl() throws Exception {
        startEngine();
        // A URL with a custom scheme is handed to an ACTION_VIEW intent, and the screen finishes.
        MessageActivity deepLink = open(cached(MessagesTest.message("m1").put("url", "belmenia://offers/1")), null);
        Intent opened = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("belmenia://offers/1", opened.getDataString());
        assertTrue(deepLink.isFinishing());

        Bundle extras = new Bundle();
        String url = backend.url() + "/page?type=" + Message.TYPE_LINK;
        // EXTRA_MESSAGE_URI gives the page to load, and for a link message the WebView loads that
        // URL itself.
        extras.putString(Global.EXTRA_MESSAGE_URI, url);
        MessageActivity link = open(cached(MessagesTest.message("m2").put("url", url)), extras);
        assertEquals(url, shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theShareItemShowsOnlyForAShareableMessage() throws Exception {
        startEngine();
        // The ids mtrue and mfalse keep the two messages apart in the cache.
        for (boolean shareable : new boolean[] {true, false}) {
            MessageActivity activity = open(cached(MessagesTest.message("m" + shareable).put("share", shareable)), null);
            RoboMenu menu = new RoboMenu(activity);
            // Builds the options menu into a RoboMenu so the share item's visibility can be read.
            activity.onCreateOptionsMenu(menu);
            assertEquals(shareable, menu.findItem(R.id.menu_item_share).isVisible());
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorLayoutWhoseButtonLoadsAgain() throws Exception {
        startEngine();
        MessageActivity activity = open(cached(MessagesTest.message("m1")), null);
        WebView webView = activity.findViewById(R.id.webView);
        View errorLayout = activity.findViewById(R.id.errorLayout);
        assertFalse(errorLayout.getVisibility() == View.VISIBLE);

        // An HTTP error on a request that is not for the main frame leaves the layout hidden.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(false), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(errorLayout.getVisibility() == View.VISIBLE);
        // Only an error on the main frame shows the error layout.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, errorLayout.getVisibility());

        ((ViewGroup) errorLayout).getChildAt(0).performClick();
        drain();
        // There are two fetches of the page: the first load and the retry from the error layout's
        // first child.
        assertEquals(2, backend.received("GET", "/messages/m1.html").size());

        // The page itself can't be fetched: nothing listens on port 1.
        Bundle extras = new Bundle();
        extras.putString(Global.EXTRA_MESSAGE_URI, "http://127.0.0.1:1/v6/devices/d/messages/m2.html");
        MessageActivity offline = open(cached(MessagesTest.message("m2")), extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A page that can't be fetched shows the same error layout.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.errorLayout).getVisibility());
    }

    /**
     * A minimal request in which only isForMainFrame varies: the URL and headers are null, the
     * method is GET, and there is no redirect or gesture.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return null;
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
