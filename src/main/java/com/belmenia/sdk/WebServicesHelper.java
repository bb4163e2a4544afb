/*
 * Runs the SDK's REST calls for the device record, inbox messages, sessions, location and push
 * registration on one background thread, and passes each result to an optional callback. Most
 * public entry points wrap their work in a RequestRunnable and submit it to the shared
 * single-thread executor, so requests run one at a time in submission order. Each task first
 * resolves the device through the synchronized getDevice(), which uses the cached Device or
 * registers one with the server. The lazily built ApiClient is shared by every request. Responses
 * that carry an unread count update Message's stored count as a side effect.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.belmenia.sdk.vendor.okhttp.OkHttpClient;
import com.belmenia.sdk.vendor.okhttp.Request;
import com.belmenia.sdk.vendor.okhttp.Response;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor prevents instances.
 */
class WebServicesHelper {

    /**
     * Set by startEngine when it registers for push and kept afterward.
     */
    private static GoogleCloudMessaging gcm;
    /**
     * Created on first use by getApiClient; shared by every request.
     */
    private static ApiClient apiClient;

    /**
     * One worker thread, so tasks never overlap and run in the order they were submitted;
     * shutdown() swaps this for a fresh pool.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    private static final String TAG = WebServicesHelper.class.getSimpleName();

    private WebServicesHelper() {
    }

    /**
     * Runs on the executor, resolves the device to build the HTML messages URL, then reports the
     * page body with status 200; a failed request reaches the handler through RequestRunnable.
     */
    protected static Future getStreamHtml(ResponseHandler<String> responseHandler) {
        return executor.submit(new RequestRunnable<String>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<String> responseHandler) throws IOException {
                Device device = getDevice();
                String url = Global.getBaseURL() + device.getMessagesPath(Device.ContentType.HTML);
                String html = getHtml(url);
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, html);
                }
            }
        });
    }

    /**
     * Lazy creation that needs Carnival to already hold the app key; the check is unsynchronized,
     * so the first calls should come from one thread, such as the executor.
     */
    private static ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClient(Carnival.getInstance().getAppKey());
        }
        return apiClient;
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, so pending callbacks may
     * never fire; a new single-thread pool is installed so later calls still have an executor.
     */
    protected static void shutdown() {
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Blocking GET; call it only off the main thread, as getStreamHtml does through the executor.
     */
    protected static String getHtml(@NonNull String url) throws IOException {
        Request request = getApiClient().getBuilder()
                .method("GET", null)
                .addHeader("Accept", "text/html")
                .url(url)
                .build();

        // A new OkHttpClient is built per call, while the ApiClient builder supplies the shared
        // request headers.
        Response response = new OkHttpClient().newCall(request).execute();

        // The server can return the unread count as a header; for example a value of "3" sets the
        // stored count to 3, and an absent or empty header leaves it unchanged.
        String unreadCount = response.header("X-CARNIVAL-UNREAD-COUNT");
        if (!TextUtils.isEmpty(unreadCount)) {
            Message.setUnreadMessageCount(Integer.parseInt(unreadCount));
        }

        return response.body().string();
    }

    /**
     * Changes the tags on the resolved device, PUTs the whole device and re-caches the server's
     * version of it, so later getDevice() calls see the new tags.
     */
    protected static Future setTags(@NonNull final List<String> tags, @Nullable ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            public void safeRun(ResponseHandler<Device> responseHandler) throws IOException {
                Device device = getDevice();
                device.setTags(tags);
                JSONObject json = getApiClient().put(device.putPath(), device.toJson());
                // Caching the server's reply keeps the local copy in step with what the server
                // saved, not just with the local edit.
                device = new Device(json).cache();
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, device);
                }
            }
        });
    }

    /**
     * Makes no request of its own when the device is already cached; it only returns the device,
     * whose tags the caller reads.
     */
    protected static Future getTags(@Nullable ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            public void safeRun(ResponseHandler<Device> responseHandler) throws IOException {
                Device device = getDevice();
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, device);
                }
            }
        });
    }

    /**
     * Sets one attribute on the device; putDevice caches the server's reply, which is what the
     * handler receives.
     */
    protected static Future putAttributesOnDevice(@NonNull final String key, @NonNull final Device.Attribute attribute, @Nullable ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Device> responseHandler) throws IOException {
                // getDevice() runs first so the device is registered and cached before the update,
                // then a freshly built Device carrying just this attribute is PUT.
                Device device = getDevice();
                device = new Device();
                device.setAttribute(key, attribute);
                device = putDevice(device);
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, device);
                }
            }
        });
    }

    /**
     * Looks up the message behind a push notification id and updates the unread count when the
     * reply includes one.
     */
    protected static Future getMessageFromNotificationId(@NonNull final String notificationId, @Nullable ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().get(device.getNotificationMessagePath(notificationId));
                try {
                    if (json.has("unread_count")) {
                        Integer unreadCount = json.getInt("unread_count");
                        Message.setUnreadMessageCount(unreadCount);
                    }
                    if (json.has("message")) {
                        JSONObject messageJSON = json.getJSONObject("message");
                        Message message = new Message(messageJSON);
                        // A message of type "push_message" is reported as success with null data,
                        // the same as a reply with no message, so callers get only displayable
                        // messages.
                        if ("push_message".equals(message.getType())) {
                            if (responseHandler != null) {
                                responseHandler.onSuccess(200, null);
                            }
                        } else {
                            if (responseHandler != null) {
                                responseHandler.onSuccess(200, message);
                            }
                        }
                    } else {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(200, null);
                        }
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        // JSON parse failures are reported with status 200 because the HTTP call
                        // itself succeeded.
                        responseHandler.onFailure(200, new Error(e));
                    }
                }
            }
        });
    }

    /**
     * Unlike getMessageFromNotificationId, this requires "unread_count": if it is missing, getInt
     * throws and the handler gets onFailure(200).
     */
    protected static Future getInAppMessage(@Nullable ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().get(device.getInAppMessagePath());
                try {

                    Integer unreadCount = json.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);

                    // isNull is true both for an absent key and for a JSON null, and either case
                    // is reported as success with no message.
                    if (!json.isNull("message")) {
                        JSONObject messageJSON = json.getJSONObject("message");
                        Message message = new Message(messageJSON);
                        if (responseHandler != null) {
                            responseHandler.onSuccess(200, message);
                        }
                    } else {
                        if (responseHandler != null) {
                            responseHandler.onSuccess(200, null);
                        }
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(200, new Error(e));
                    }
                }
            }
        });
    }

    /**
     * A reply without a "message" object fails with status 200 via the JSONException branch.
     */
    protected static Future getMessage(@NonNull final String messageId, @Nullable ResponseHandler<Message> responseHandler) {
        return executor.submit(new RequestRunnable<Message>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().get(device.getMessagePath(messageId));
                try {
                    JSONObject messageJSON = json.getJSONObject("message");
                    Message message = new Message(messageJSON);
                    if (responseHandler != null) {
                        responseHandler.onSuccess(200, message);
                    }
                } catch (JSONException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(200, new Error(e));
                    }
                }
            }
        });
    }

    /**
     * Fetches the whole inbox and updates the unread count before building the list.
     */
    protected static Future getMessages(@Nullable ResponseHandler<ArrayList<Message>> responseHandler) {
        return executor.submit(new RequestRunnable<ArrayList<Message>>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<ArrayList<Message>> responseHandler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().get(device.getMessagesPath());
                // A missing array is turned into an HttpResponseException, so RequestRunnable
                // reports onFailure(200) instead of an empty list.
                JSONArray messagesJson = json.optJSONArray("messages");
                if (messagesJson == null) {
                    throw new HttpResponseException(200, "No messages in the response");
                }
                // optInt yields 0 when the key is missing, so a reply without a count resets the
                // stored count to 0.
                Integer unreadCount = json.optInt("unread_count");
                Message.setUnreadMessageCount(unreadCount);

                ArrayList<Message> messages = new ArrayList<>(messagesJson.length());
                for (int i = 0; i < messagesJson.length(); i++) {
                    // optJSONObject returns null for entries that are not objects, and that null
                    // is passed straight to the Message constructor.
                    messages.add(new Message(messagesJson.optJSONObject(i)));
                }
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, messages);
                }
            }
        });
    }

    /**
     * Plain Runnable with no callback; I/O failures are ignored, and the session cache is cleared
     * only after the POST completes, so an unsent session stays cached.
     */
    protected static Future postSession(@NonNull final Session session) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sessionJson = session.toJson();
                    Device device = getDevice();
                    getApiClient().post(device.postSessionPath(), sessionJson);
                    Session.clearCache();
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * Refreshes the stored unread count; network errors are ignored and a reply without the count
     * only logs a warning.
     */
    protected static Future getMessageUnreadCount() {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Device device = getDevice();
                    JSONObject json = getApiClient().get(device.getMessageUnreadCountPath());
                    if (json != null) {
                        try {
                            int unreadCount = json.getInt("unread_count");
                            Message.setUnreadMessageCount(unreadCount);
                        } catch (JSONException ignore) {
                            Log.w("Carnival", "Unable to retrieve unread Message count.");
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * Builds {"message_ids": [...]} from the messages' ids; the array is attached before it is
     * filled, which works because the object holds that same array instance.
     */
    protected static Future postMessagesMarkAsRead(@NonNull final List<Message> messages, @Nullable ResponseHandler<Void> handler) {
        return executor.submit(new RequestRunnable<Void>(handler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                JSONObject rootObject = new JSONObject();
                try {
                    JSONArray messagesJson = new JSONArray();
                    rootObject.put("message_ids", messagesJson);
                    for (Message message : messages) {
                        messagesJson.put(message.getMessageID());
                    }
                } catch (JSONException ignore) {
                }
                Device device = getDevice();
                JSONObject json = getApiClient().post(device.postMessagesMarkAsReadPath(), rootObject);
                // Success is reported before the unread count is parsed, so a missing count never
                // turns a completed POST into a failure; it only logs a warning.
                if (handler != null) {
                    handler.onSuccess(200, null);
                }
                try {
                    int unreadCount = json.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                } catch (JSONException ignore) {
                    Log.w("Carnival", "Unable to update unread Message count.");
                }
            }
        });
    }

    /**
     * Fire-and-forget: no handler is attached, so request failures are silently dropped by
     * RequestRunnable.
     */
    protected static Future postMessageMarkAsRead(@NonNull final String messageId) {
        return executor.submit(new RequestRunnable<Void>() {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                JSONObject json = getApiClient().post(device.postMessageMarkAsReadPath(messageId));
                if (json != null) {
                    try {
                        Integer unreadCount = json.getInt("unread_count");
                        Message.setUnreadMessageCount(unreadCount);
                    } catch (JSONException ignore) {
                        Log.w("Carnival", "Unable to update unread Message count.");
                    }
                }
            }
        });
    }

    /**
     * Deletes the message on the server; the reply body is not read and no unread count is updated
     * here.
     */
    protected static Future deleteMessage(@NonNull final String messageId, @Nullable ResponseHandler<Void> responseHandler) {
        return executor.submit(new RequestRunnable<Void>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Void> responseHandler) throws IOException {
                Device device = getDevice();
                getApiClient().delete(device.getMessagePath(messageId));
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, null);
                }
            }
        });
    }

    /**
     * Async wrapper around the synchronized getDevice() for callers that must not block.
     */
    protected static Future getDevice(ResponseHandler<Device> responseHandler) {
        return executor.submit(new RequestRunnable<Device>(responseHandler) {
            @Override
            void safeRun(@Nullable ResponseHandler<Device> handler) throws IOException {
                Device device = getDevice();
                if (handler != null) {
                    handler.onSuccess(200, device);
                }
            }
        });
    }

    /**
     * Synchronized so that two tasks cannot register the same install twice; only the executor
     * thread normally calls it, but direct callers share the same lock.
     */
    protected static synchronized Device getDevice() throws IOException {
        // A cached device short-circuits all network work, so most requests after the first make
        // no device call.
        if (Device.fromCache() != null) {
            return Device.fromCache();
        }

        Device device = new Device();
        // A device that already has an id is fetched and re-created if the server no longer knows
        // it; one without an id is registered with a POST.
        if (device.hasDeviceId()) {
            return findOrCreateDevice(device);
        } else {
            return postDevice(device);
        }
    }

    /**
     * Each of putDevice, postDevice and findOrCreateDevice stores any project id from the reply
     * and caches the returned device, so the cache always reflects the last server reply.
     */
    protected static Device putDevice(@NonNull Device device) throws IOException {
        JSONObject json = getApiClient().put(device.putPath(), device.toJson());
        // optString returns an empty string when the key is missing, which updateProjectId
        // ignores, so an existing project id is never cleared.
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    protected static Device postDevice(@NonNull Device device) throws IOException {
        JSONObject json = getApiClient().post(device.postPath(), device.toJson());
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    /**
     * Only a 404 falls back to registration; other HTTP errors and plain I/O errors propagate to
     * the caller.
     */
    protected static Device findOrCreateDevice(@NonNull Device device) throws IOException {
        try {
            JSONObject json = getApiClient().get(device.getPath());
            updateProjectId(json.optString("project_id"));
            return new Device(json).cache();
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                return postDevice(device);
            } else {
                throw e;
            }
        }
    }

    /**
     * Stores the push sender id that startEngine later registers with.
     */
    private static void updateProjectId(@Nullable String projectId) {
        if (!TextUtils.isEmpty(projectId)) {
            GCMHelper.setGcmProjectId(projectId);
        }
    }

    /**
     * Sends the whole device with the new unique id; with no handler, failures are silent and the
     * reply is neither read nor cached.
     */
    protected static Future putUniqueId(@NonNull final String uniqueId) {
        return executor.submit(new RequestRunnable<Void>() {

            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                device.setUniqueId(uniqueId);
                getApiClient().put(device.putPath(), device.toJson());
            }
        });
    }

    /**
     * Uses execute rather than submit, so no Future is returned and exceptions other than
     * IOException reach the worker thread's uncaught handler.
     */
    protected static void startEngine(@NonNull final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Device device = null;
                try {
                    device = getDevice();
                } catch (IOException e) {
                    Log.e("Carnival", "Carnival Registration Error " + e.getMessage());
                }

                String gcmProjectId = GCMHelper.getGcmProjectId();
                // Push registration needs both a registered device and a project id; the project
                // id usually arrives in the device reply, so a failed device call ends here
                // without registering.
                if (device == null || TextUtils.isEmpty(gcmProjectId)) {
                    return;
                }

                try {
                    gcm = GoogleCloudMessaging.getInstance(context);
                    String token = gcm.register(gcmProjectId);
                    Log.d("Carnival", "Device registered with GCM");
                    // The token is sent to the server only when it differs from the one stored on
                    // the device, which avoids a PUT on every start.
                    if (!TextUtils.equals(device.getToken(), token)) {
                        device.setToken(token);
                        putGCMToken();
                    }
                } catch (IOException ex) {
                    Log.e("Carnival", "GCM Registration Error " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Re-reads the device through getDevice() and PUTs it in full; the reply is not cached.
     */
    protected static void putGCMToken() throws IOException {
        Device device = getDevice();
        getApiClient().put(device.putPath(), device.toJson());
    }

    /**
     * Geocoding and JSON building happen on the calling thread before the task is queued; only the
     * POST runs on the executor.
     */
    protected static Future postLocation(@NonNull final Location location) {
        final JSONObject jsonContainer = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        List<Address> geocodeResults = new ArrayList<>();
        try {
            // Reverse geocoding is optional: without a Geocoder, without a context, or on an I/O
            // error, the body carries only coordinates and time.
            if (Geocoder.isPresent() &&
                    Carnival.getInstance().getApplicationContext() != null) {
                Geocoder geocoder = new Geocoder(Carnival.getInstance().getApplicationContext());
                geocodeResults = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }
        } catch (IOException ignore) {
        }
        try {
            // The inner object is attached first and filled afterward; the container holds the
            // same instance, so later puts still appear in the body.
            jsonContainer.putOpt("location", jsonObject);
            jsonObject.put("latitude", Double.toString(location.getLatitude()));
            jsonObject.put("longitude", Double.toString(location.getLongitude()));
            // Location time is in milliseconds and is sent in whole seconds; for example 12345678
            // ms becomes 12345.
            jsonObject.put("date", location.getTime() / 1000);

            if (geocodeResults != null && geocodeResults.size() > 0) {
                //Get the first location...
                Address address = geocodeResults.get(0);
                String city = address.getLocality();
                // Falls back to the sub-admin area when the address has no locality.
                if (TextUtils.isEmpty(city)) {
                    city = address.getSubAdminArea();
                }
                // putOpt skips null values, so fields the geocoder did not supply are left out
                // instead of being sent as null.
                jsonObject.putOpt("city", city);
                jsonObject.putOpt("country", address.getCountryName());
                jsonObject.putOpt("state", address.getAdminArea());
            }
        } catch (JSONException ignore) {
        }

        return executor.submit(new RequestRunnable<Void>() {

            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                getApiClient().post(device.postLocationPath(), jsonContainer);
            }
        });
    }

    /**
     * Stores the inverse flag, so geoIpEnabled true PUTs disabled tracking false; the server's
     * reply replaces the cached device.
     */
    protected static Future putGeoIpEnabled(final boolean geoIpEnabled, @Nullable ResponseHandler<Void> responseHandler){
        return executor.submit(new RequestRunnable<Void>(responseHandler) {

            @Override
            void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
                Device device = getDevice();
                device.setDisabledGeoIpTracking(!geoIpEnabled);
                putDevice(device);
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, null);
                }
            }
        });
    }

    /**
     * Reports through Carnival's public handler instead of ResponseHandler, so there is no status
     * code; a null userId is passed to the device unchanged.
     */
    protected static Future putUserId(@Nullable final String userId, @Nullable final Carnival.CarnivalHandler<Void> handler) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Device device = getDevice();
                    device.setUserId(userId);
                    getApiClient().put(device.putPath(), device.toJson());
                    if (handler != null) {
                        handler.onSuccess(null);
                    }
                } catch (IOException e) {
                    if (handler != null) {
                        handler.onFailure(new Error(e));
                    }
                }
            }
        });
    }

    /**
     * Removal is sent as the key paired with a null String-typed attribute on a freshly built
     * Device.
     */
    protected static Future removeAttribute(@NonNull final String key, @Nullable ResponseHandler<Void> responseHandler) {
        return executor.submit(new RequestRunnable<Void>(responseHandler) {
            @Override
            void safeRun(ResponseHandler<Void> responseHandler) throws IOException {
                Device device = getDevice();
                Device.Attribute existingAttribute = device.getAttribute(key);
                // The check uses the resolved device, usually the cached copy, so a key set
                // elsewhere but not yet cached here is reported as not found.
                if (existingAttribute != null) {
                    Device.Attribute removedAttribute = new Device.GenericAttribute<>(null, String.class);
                    device = new Device();
                    device.setAttribute(key, removedAttribute);
                    putDevice(device);
                    if (responseHandler != null) {
                        responseHandler.onSuccess(200, null);
                    }
                } else {
                    if (responseHandler != null) {
                        // -1 marks a local failure, apart from 0 for I/O errors and real HTTP
                        // codes.
                        responseHandler.onFailure(-1, new Error("Attribute '" + key + "' not found on this device."));
                    }
                }
            }
        });
    }


    /**
     * Maps exceptions from safeRun to onFailure: HttpResponseException passes its status code and
     * any other IOException uses 0; for example a 404 gives onFailure(404) and a timeout gives
     * onFailure(0).
     */
    protected static abstract class RequestRunnable<T> implements Runnable {

        private final ResponseHandler<T> responseHandler;

        public RequestRunnable() {
            responseHandler = null;
        }

        /**
         * A null handler is allowed; results and failures are then dropped.
         */
        public RequestRunnable(@Nullable ResponseHandler<T> responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        public void run() {
            try {
                safeRun(responseHandler);
            } catch (HttpResponseException e) {
                // The HttpResponseException branch comes before the IOException branch so that
                // server status codes reach the handler.
                if (responseHandler != null) {
                    responseHandler.onFailure(e.getStatusCode(), new Error(e));
                }
            } catch (IOException e) {
                if (responseHandler != null) {
                    responseHandler.onFailure(0, new Error(e));
                }
            }
        }

        /**
         * Subclasses do the request and call onSuccess themselves; throwing an IOException is the
         * way to report failure.
         */
        abstract void safeRun(@Nullable ResponseHandler<T> responseHandler) throws IOException;
    }

    /**
     * Callback pair that each task calls on the executor thread, not the main thread, so UI work
     * inside it must be posted elsewhere.
     */
    protected static interface ResponseHandler<T> {
        void onSuccess(int statusCode, T data);

        void onFailure(int statusCode, Error error);
    }
}
