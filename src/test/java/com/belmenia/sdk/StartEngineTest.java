/*
 * Checks startEngine and getDeviceId against the local back end. Registration must post the device
 * once and keep the project id from the server's reply and the token InstanceID gives for it. Keys
 * with a wrong length are refused at once, and a device the server has dropped is registered again
 * under a new id. A well-formed but wrong key ends in a 401 reported to the handler.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belmenia.standin.BackendStandIn;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class StartEngineTest extends SdkTestCase {

    @Test
    public void startEngineRegistersTheDeviceWithItsTokenAndKeepsTheIconSetBefore() throws Exception {
        // The icon set before the start must be stored in CorePushPrefs, and the start must not
        // overwrite it.
        Carnival.setNotificationIcon(42);
        startEngine();

        JSONObject device = serverDevice();
        assertNotNull(device);
        assertEquals(1, backend.received("POST", "/v6/devices.json").size());
        assertEquals(BackendStandIn.PROJECT_ID, GCMHelper.getGcmProjectId());
        // The token sent is the one InstanceID gives for the project id returned in the device
        // reply.
        assertEquals(InstanceID.getInstance(app).getToken(BackendStandIn.PROJECT_ID, "GCM"), device.getString("token"));
        assertEquals(42, app.getSharedPreferences("CorePushPrefs", Context.MODE_PRIVATE)
                .getInt(Carnival.NOTIFICATION_ICON, 0));
    }

    @Test
    public void aBaseUrlSetAfterANullOneIsTaken() throws Exception {
        // A null base URL is accepted, and a later call still replaces it.
        Global.setBaseURL(null);
        Global.setBaseURL(backend.url());
        startEngine();
        assertNotNull(serverDevice());
    }

    @Test
    public void startEngineRejectsAMissingOrShortKey() {
        // Both a null key and a key one character short must throw IllegalArgumentException
        // synchronously, before any request.
        for (String key : new String[] {null, APP_KEY.substring(1)}) {
            try {
                Carnival.startEngine(app, key);
                fail("accepted " + key);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aDeviceTheServerNoLongerKnowsIsRegisteredAgain() throws Exception {
        startEngine();
        String first = deviceId();
        // Once removed, requests for this device get a 404 from the back end. The next start must
        // then register anew, which the changed id below shows.
        backend.removeDevice(first);

        Carnival.stopEngine();
        startEngine();

        assertNotEquals(first, deviceId());
        assertNotNull(serverDevice());
    }

    @Test
    public void getDeviceIdHandsOverTheStoredIdAndNeedsTheStart() throws Exception {
        try {
            // Before any start this throws IllegalStateException, even with a null handler.
            Carnival.getDeviceId(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        startEngine();
        final AtomicReference<String> id = new AtomicReference<>();
        Carnival.getDeviceId(new Carnival.CarnivalHandler<String>() {
            @Override
            public void onSuccess(String data) {
                id.set(data);
            }

            @Override
            public void onFailure(Error error) {
                fail(error.getMessage());
            }
        });
        // The handler is called from queued work, so the result is only there after draining.
        drain();
        assertEquals(deviceId(), id.get());
    }

    @Test
    public void aWrongAppKeyIsRefusedAndTheHandlerToldWhy() throws Exception {
        // Same length as APP_KEY, so it passes the length check, but its credentials differ and
        // the back end answers 401.
        Carnival.startEngine(app, "zzzzzzzzzzzz0123456789abcdefghijklmnopqr");
        drain();
        final AtomicReference<Error> failure = new AtomicReference<>();
        Carnival.getDeviceId(new Carnival.CarnivalHandler<String>() {
            @Override
            public void onSuccess(String data) {
                fail();
            }

            @Override
            public void onFailure(Error error) {
                failure.set(error);
            }
        });
        drain();
        // The error's message must include the HTTP status 401.
        assertTrue(failure.get().getMessage(), failure.get().getMessage().contains("401"));
    }
}
