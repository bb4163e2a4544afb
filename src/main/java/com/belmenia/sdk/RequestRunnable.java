/*
 * Runs the SDK's API requests as Runnables, where each nested subclass performs one call in
 * safeRun and reports through an optional ResponseHandler. run() wraps safeRun, sending an
 * HttpResponseException to onFailure with its status and any other IOException with status 0. Most
 * subclasses first get the device through getDevice, which returns the cached Device or else
 * fetches or creates it on the server; every device reply parsed here is cached and its project_id
 * handed to GCMHelper. The API calls go through one static ApiClient, built lazily from the app
 * key unless setApiClient replaced it. Subclasses built with super(null) never report anything.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the result type passed to onSuccess; subclasses typed Void always pass null.
 */
abstract class RequestRunnable<T> implements Runnable {

    /**
     * Status codes reaching onFailure from this class are the HTTP status of an
     * HttpResponseException, 0 for any other IOException, -1 when RemoveAttributeRunnable finds no
     * such key, and 200 when a successful reply cannot be parsed as expected.
     */
    protected interface ResponseHandler<T> {
        void onSuccess(int statusCode, T response);

        void onFailure(int statusCode, Error error);
    }

    /**
     * May be null; every use in this class checks it first.
     */
    private final ResponseHandler<T> responseHandler;
    /**
     * Shared by all runnables and read afresh on each call, so a client set through setApiClient
     * is used by every later request.
     */
    private static ApiClient apiClient;

    public RequestRunnable(@Nullable ResponseHandler<T> responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        // Only IOException and HttpResponseException become onFailure; unchecked exceptions thrown
        // by safeRun leave run() unhandled, and with a null handler every failure is dropped
        // silently.
        try {
            safeRun(responseHandler);
        } catch (HttpResponseException e) {
            if (responseHandler != null) {
                responseHandler.onFailure(e.getStatusCode(), new Error(e));
            }
        } catch (IOException e) {
            if (responseHandler != null) {
                // Status 0 marks a failure that carries no HTTP status.
                responseHandler.onFailure(0, new Error(e));
            }
        }
    }

    abstract void safeRun(@Nullable ResponseHandler<T> handler) throws IOException;

    /**
     * Three paths: a cached Device is returned without any network call; otherwise a fresh Device
     * with a known id is fetched from the server; with no id a new device is posted. Each network
     * path caches the reply, so the next call takes the first path.
     */
    Device getDevice() throws IOException {
        if (Device.fromCache() != null) {
            return Device.fromCache();
        } else {
            final Device device = new Device();
            if (device.hasDeviceId()) {
                return findOrCreateDevice(device);
            } else {
                return postDevice(device);
            }
        }
    }

    /**
     * A 404 means the server has no device for this id, so one is created with postDevice; any
     * other HTTP status is rethrown and reaches run() as a failure.
     */
    private Device findOrCreateDevice(@NonNull final Device device) throws IOException {
        try {
            final JSONObject json = getApiClient().get(device.getPath());
            // optString yields an empty string when project_id is absent, which updateProjectId
            // ignores.
            updateProjectId(json.optString("project_id"));
            // The server's reply, not the local Device, becomes the cached device.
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
     * Sends the Device's JSON to its put path and caches the parsed reply; callers may pass a
     * fresh Device that carries only the fields to change.
     */
    Device putDevice(@NonNull final Device device) throws IOException {
        final JSONObject json = getApiClient().put(device.putPath(), device.toJson());
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    /**
     * Creates the device on the server; like putDevice, the reply is cached and returned in place
     * of the argument.
     */
    Device postDevice(@NonNull final Device device) throws IOException {
        final JSONObject json = getApiClient().post(device.postPath(), device.toJson());
        updateProjectId(json.optString("project_id"));
        return new Device(json).cache();
    }

    /**
     * Null or empty ids are skipped, so a reply without project_id keeps the id already stored by
     * GCMHelper.
     */
    private void updateProjectId(@Nullable String projectId) {
        if (!TextUtils.isEmpty(projectId)) {
            GCMHelper.setGcmProjectId(projectId);
        }
    }

    /**
     * Built on first use from the app key at that moment; later changes to the key are not seen
     * while this instance exists.
     */
    private static ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClientImpl(Carnival.getInstance().getAppKey());
        }
        return apiClient;
    }

    protected static void setApiClient(ApiClient client) {
        apiClient = client;
    }

    /**
     * Sets the user id on the device and puts the whole device; the reply is not read or cached.
     */
    static class PutUserIdRunnable extends RequestRunnable<Void> {
        private String userId;

        PutUserIdRunnable(String userId, ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.userId = userId;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> responseHandler) throws IOException {
            // A failure is reported by run(), with the status of an HttpResponseException.
            final Device device = getDevice();
            device.setUserId(userId);
            getApiClient().put(device.putPath(), device.toJson());

            if (responseHandler != null) {
                // Success is reported only after the put returned without throwing.
                responseHandler.onSuccess(200, null);
            }
        }
    }

    /**
     * Replaces the device's tags, puts the whole device and reports the parsed reply, which is
     * also cached.
     */
    static class SetTagsRunnable extends RequestRunnable<Device> {
        private List<String> tags;

        SetTagsRunnable(List<String> tags, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.tags = tags;
        }

        @Override
        void safeRun(ResponseHandler<Device> responseHandler) throws IOException {
            Device device = getDevice();
            device.setTags(this.tags);
            JSONObject json = getApiClient().put(device.putPath(), device.toJson());
            // The cached device is replaced by the server's copy, so tags the server rewrote are
            // what callers see.
            device = new Device(json).cache();
            if (responseHandler != null) {
                responseHandler.onSuccess(200, device);
            }
        }
    }

    /**
     * Makes no tags request of its own: it reports the device from getDevice, which hits the
     * network only when nothing is cached.
     */
    static class GetTagsRunnable extends RequestRunnable<Device> {

        GetTagsRunnable(ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Device> responseHandler) throws IOException {
            Device device = getDevice();
            if (responseHandler != null) {
                responseHandler.onSuccess(200, device);
            }

        }
    }

    /**
     * Sets one attribute through a partial update: only a fresh Device holding that attribute is
     * sent.
     */
    static class PutAttributesOnDeviceRunnable extends RequestRunnable<Device> {
        private String key;
        private Device.Attribute attribute;

        PutAttributesOnDeviceRunnable(String key, Device.Attribute attribute, ResponseHandler<Device> responseHandler) {
            super(responseHandler);
            this.key = key;
            this.attribute = attribute;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Device> responseHandler) throws IOException {
            // The result is ignored; the call ensures a device exists on the server and in the
            // cache before the partial put.
            getDevice();
            Device device = new Device();
            device.setAttribute(key, attribute);
            // The returned device is the parsed, cached reply, which is what the handler receives.
            device = putDevice(device);

            if (responseHandler != null) {
                responseHandler.onSuccess(200, device);
            }
        }
    }

    /**
     * Clears an attribute only if the device from getDevice holds it; otherwise it fails with -1
     * without a network call.
     */
    static class RemoveAttributeRunnable extends RequestRunnable<Void> {
        private String key;

        public RemoveAttributeRunnable(String key, @Nullable ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.key = key;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> responseHandler) throws IOException {
            Device device = getDevice();
            Device.Attribute existingAttribute = device.getAttribute(key);
            if (existingAttribute != null) {
                // Removal is sent as the same key with a null String-typed value in a partial put.
                final Device.Attribute removedAttribute = new Device.GenericAttribute<>(null, String.class);
                device = new Device();
                device.setAttribute(key, removedAttribute);
                putDevice(device);
                if (responseHandler != null) {
                    responseHandler.onSuccess(200, null);
                }
            } else {
                if (responseHandler != null) {
                    // This failure does not pass through run(), so the status is the fixed -1
                    // rather than an HTTP code.
                    responseHandler.onFailure(-1, new Error("Attribute '" + key + "' not found on this device."));
                }
            }
        }
    }

    /**
     * Fetches the message tied to a notification; push-type messages and replies without a message
     * both succeed with null, so only other types reach the handler.
     */
    static class GetMessageFromNotificationIdRunnable extends RequestRunnable<Message> {

        private String notificationId;

        GetMessageFromNotificationIdRunnable(String notificationId, ResponseHandler<Message> responseHandler) {
            super(responseHandler);
            this.notificationId = notificationId;
        }

		@Override
		void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
			Device device = getDevice();

			JSONObject json = getApiClient().get(device.getNotificationMessagePath(notificationId));
			try
			{
				// getInt throws when unread_count is not a number, which fails the whole call with
				// 200 even if a message is present.
				if (json.has("unread_count")) {
                    Message.setUnreadMessageCount(json.getInt("unread_count"));
                }

				if(json.has("message"))
				{
					JSONObject messageJSON = json.getJSONObject("message");
					Message message = new Message(messageJSON);
					if (Message.TYPE_PUSH.equals(message.getType())) {
						if (responseHandler != null) {
							responseHandler.onSuccess(200, null);
						}
					} else if (responseHandler != null) {
						responseHandler.onSuccess(200, message);
					}
				}
				else if (responseHandler != null)
				{
					responseHandler.onSuccess(200, null);
				}
			}
			catch (JSONException e)
			{
				if (responseHandler != null) {
					// Status 200 because the HTTP call succeeded and only the body was unexpected.
					responseHandler.onFailure(200, new Error(e));
				}
			}
		}
	}

	/**
	 * Fetches the pending in-app message, if any, and updates the unread count when the reply
	 * carries one.
	 */
	static class GetInAppMessageRunnable extends RequestRunnable<Message> {

		GetInAppMessageRunnable(ResponseHandler<Message> responseHandler) {
			super(responseHandler);
		}

		@Override
		void safeRun(@Nullable ResponseHandler<Message> responseHandler) throws IOException {
			Device device = getDevice();
			JSONObject json = getApiClient().get(device.getInAppMessagePath());
			try {
                if (json.has("unread_count")) {
                    Message.setUnreadMessageCount(json.getInt("unread_count"));
                }

				// isNull is true both for a missing key and an explicit JSON null, so either gives
				// a null success.
				if (!json.isNull("message")) {
					JSONObject messageJSON = json.getJSONObject("message");
					Message message = new Message(messageJSON);
					if (responseHandler != null) {
						responseHandler.onSuccess(200, message);
					}
				} else if (responseHandler != null) {
					responseHandler.onSuccess(200, null);
				}
			} catch (JSONException e) {
				if (responseHandler != null) {
					responseHandler.onFailure(200, new Error(e));
				}
			}
		}
    }

	/**
	 * Fetches one message by id; a reply without a message object fails with 200, and the unread
	 * count is left unchanged.
	 */
	static class GetMessageRunnable extends RequestRunnable<Message> {

		private String messageId;

		GetMessageRunnable(String messageId, ResponseHandler<Message> responseHandler) {
			super(responseHandler);
			this.messageId = messageId;
		}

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
    }

    /**
     * Fetches the device's message list and replaces the unread count.
     */
    static class GetMessagesRunnable extends RequestRunnable<List<Message>> {
		public GetMessagesRunnable(@Nullable final ResponseHandler<List<Message>> responseHandler) {
			super(responseHandler);
		}

		@Override
		void safeRun(@Nullable ResponseHandler<List<Message>> responseHandler) throws IOException {
			Device device = getDevice();
			JSONObject json = getApiClient().get(device.getMessagesPath());
			JSONArray messagesJson = json.optJSONArray("messages");
			if (messagesJson == null) {
				// Like a body that fails to parse, a reply without the list fails with 200.
				throw new HttpResponseException(200, "No messages in the response");
			}
			// optInt gives 0 when unread_count is absent, so such a reply resets the count to 0.
			Message.setUnreadMessageCount(json.optInt("unread_count"));
            // Sized to the reply so that filling the list never reallocates.
            ArrayList<Message> messages = new ArrayList<>(messagesJson.length());
			for (int i = 0; i < messagesJson.length(); ++i) {
				messages.add(new Message(messagesJson.optJSONObject(i)));
			}
			if (responseHandler != null) {
				responseHandler.onSuccess(200, messages);
			}
		}
    }

    /**
     * Sends the session's stored events and then removes them from storage; nothing is reported to
     * callers.
     */
    static class PostSessionRunnable extends RequestRunnable<Void> {
        private Session session;

        public PostSessionRunnable(Session session) {
            super(null);
            this.session = session;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> voidResponseHandler) throws IOException {
            try {
                // toJson reads the stored events before the post; clearCache later removes exactly
                // that read set, so events added during the post stay stored.
                final JSONObject sessionJson = session.toJson();
                final Device device = getDevice();
                // We don't need to handle a response for this call.
                getApiClient().post(device.postSessionPath(), sessionJson);
                // Reached only when the post did not throw, so a failed post keeps the events for
                // a later attempt.
                session.clearCache();
            } catch(IOException e) {
                // We don't want to crash an app over this request.
            }
        }
    }

    /**
     * Refreshes the unread message count with no callback; a reply without a numeric count is only
     * logged.
     */
    static class GetMessageUnreadCountRunnable extends RequestRunnable<Void> {

        public GetMessageUnreadCountRunnable() {
            super(null);
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final Device device = getDevice();
            final JSONObject json = getApiClient().get(device.getMessageUnreadCountPath());
            if (json != null) {
                try {
                    final int unreadCount = json.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                } catch (JSONException e) {
                    Log.w(Global.LOG_TAG, "Unable to retrieve unread Message count.");
                }
            }
        }
    }

    /**
     * Posts to request that the Messages be marked as read on the Carnival API.
     */
    static class PostMessagesMarkAsReadRunnable extends RequestRunnable<Void> {

        /**
         * Null entries are skipped when the body is built.
         */
        private List<Message> messages;

        public PostMessagesMarkAsReadRunnable(List<Message> messages,
                                              @Nullable ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messages = messages;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            // Request body: { "message_ids": [ ... ] }
            final JSONObject rootObject = new JSONObject();
            try {
                JSONArray messagesJson = new JSONArray();
                // The array is attached before being filled; the object keeps the reference, so
                // ids added afterwards are still sent.
                rootObject.put("message_ids", messagesJson);
                for (Message message : messages) {
                    if (message != null) {
                        messagesJson.put(message.getMessageID());
                    }
                }
            } catch (JSONException e) {
                // Not thrown for a non-null key.
            }

            final Device device = getDevice();
            final JSONObject json = getApiClient().post(
                    device.postMessagesMarkAsReadPath(), rootObject);
            // When post returns null no callback is made.
            if (json != null) {
                if (handler != null) {
                    // Success is reported before the count is parsed, so a reply without
                    // unread_count still counts as success and is only logged.
                    handler.onSuccess(200, null);
                }
                try {
                    final int unreadCount = json.getInt("unread_count");
                    Message.setUnreadMessageCount(unreadCount);
                } catch (JSONException e) {
                    Log.w(Global.LOG_TAG, "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Posts to request that the Message be marked as read on the Carnival API.
     */
    static class PostMessageMarkAsReadRunnable extends RequestRunnable<Void> {

        /**
         * Marks one message read with a bodyless post and updates the unread count; no handler
         * exists, so failures go nowhere.
         */
        private String messageId;

        public PostMessageMarkAsReadRunnable(String messageId) {
            super(null);
            this.messageId = messageId;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final Device device = getDevice();
            final JSONObject json = getApiClient().post(device.postMessageMarkAsReadPath(messageId));
            if (json != null) {
                try {
                    Message.setUnreadMessageCount(json.getInt("unread_count"));
                } catch (JSONException e) {
                    Log.w(Global.LOG_TAG, "Unable to update unread Message count.");
                }
            }
        }
    }

    /**
     * Deletes a message through the same path used to fetch it; the reply is not read, and success
     * follows only if delete did not throw.
     */
    static class DeleteMessageRunnable extends RequestRunnable<Void> {
        private String messageId;

        public DeleteMessageRunnable(String messageId, @Nullable ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.messageId = messageId;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final Device device = getDevice();
            getApiClient().delete(device.getMessagePath(messageId));
            if (handler != null) {
                handler.onSuccess(200, null);
            }
        }
    }

    /**
     * Reports the device from getDevice, cached or freshly fetched or created.
     */
    static class GetDeviceRunnable extends RequestRunnable<Device> {

        public GetDeviceRunnable(@Nullable ResponseHandler<Device> responseHandler) {
            super(responseHandler);
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Device> handler) throws IOException {
            final Device device = getDevice();
            if (handler != null) {
                handler.onSuccess(200, device);
            }
        }
    }

    /**
     * Sets the unique id and puts the whole device with no handler; the reply is not cached and
     * failures are dropped by run().
     */
    static class PutUniqueIdRunnable extends RequestRunnable<Void> {
        private String uniqueId;

        public PutUniqueIdRunnable(String uniqueId) {
            super(null);
            this.uniqueId = uniqueId;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            Device device = getDevice();
            device.setUniqueId(uniqueId);
            getApiClient().put(device.putPath(), device.toJson());
        }
    }

    /**
     * Creates the initial device for the API and a GCM token.
     */
    static class StartEngineRunnable extends RequestRunnable<Void> {
        private Context context;

        public StartEngineRunnable(Context context) {
            super(null);
            this.context = context;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            Device device = null;
            try {
                device = getDevice();
            } catch (IOException e) {
                Log.e(Global.LOG_TAG, "Carnival Registration Error " + e.getMessage());
            }

            // Read after getDevice, so a project_id arriving in that device reply is already
            // stored.
            final String gcmProjectId = GCMHelper.getGcmProjectId();
            if (device != null && !TextUtils.isEmpty(gcmProjectId)) {
                try {
                    refreshGcmToken(this.context);
                    Log.d(Global.LOG_TAG, "Device registered with GCM");
                } catch (IOException e) {
                    Log.e(Global.LOG_TAG, "GCM Registration Error " + e.getMessage());
                }
            }
        }

        /**
         * Calls getDevice again rather than using the device from safeRun.
         */
        protected void refreshGcmToken(Context context) throws IOException {
            final Device device = getDevice();
            final InstanceID instanceID = InstanceID.getInstance(context);
            final String token = instanceID.getToken(
                    GCMHelper.getGcmProjectId(),
                    "GCM"
            );
            // A put happens only for a non-empty token that differs from the device's, so an
            // unchanged token costs no request.
            if (!TextUtils.isEmpty(token) && !TextUtils.equals(device.getToken(), token)) {
                device.setToken(token);
                getApiClient().put(device.putPath(), device.toJson());
            }
        }
    }

    /**
     * The same token refresh as StartEngineRunnable but without the project id check; with no
     * handler, failures are dropped by run().
     */
    static class RefreshGcmTokenRunnable extends RequestRunnable<Void> {
        private Context context;

        public RefreshGcmTokenRunnable(Context context) {
            super(null);
            this.context = context;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final Device device = getDevice();
            final InstanceID instanceID = InstanceID.getInstance(context);
            final String token = instanceID.getToken(
                    GCMHelper.getGcmProjectId(),
                    "GCM"
            );
            if (!TextUtils.isEmpty(token) && !TextUtils.equals(device.getToken(), token)) {
                device.setToken(token);
                getApiClient().put(device.putPath(), device.toJson());
            }
        }
    }

    /**
     * Posts one location, adding city, country and state when geocoding finds an address; there is
     * no callback.
     */
    static class PostLocationRunnable extends RequestRunnable<Void> {
        private Location location;

        public PostLocationRunnable(Location location) {
            super(null);
            this.location = location;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final JSONObject jsonContainer = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            List<Address> geocodeResults = new ArrayList<>();
            try {
                // Geocoding runs only when a geocoder is available on the device and an
                // application context exists.
                if (Geocoder.isPresent() && Carnival.getInstance().getApplicationContext() != null) {
                    final Geocoder geocoder = new Geocoder(Carnival.getInstance()
                            .getApplicationContext());
                    // Asks for at most one address; only the first result is used.
                    geocodeResults = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                }
            } catch (IOException e) {
                // Geocoding is optional; the location is posted without it.
            }

            try {
                // This is all so that location is a sub object of root.
                jsonContainer.putOpt("location", jsonObject);

                // Coordinates are sent as decimal strings, not JSON numbers.
                jsonObject.put("latitude", Double.toString(location.getLatitude()));
                jsonObject.put("longitude", Double.toString(location.getLongitude()));
                // Date in seconds.
                jsonObject.put("date", location.getTime() / 1000);

                // The geocoder may answer null when it finds no match.
                if (geocodeResults != null && geocodeResults.size() > 0) {
                    final Address address = geocodeResults.get(0);
                    String city = address.getLocality();
                    // Falls back to the sub-admin area when no locality is given.
                    if (TextUtils.isEmpty(city)) {
                        city = address.getSubAdminArea();
                    }
                    // putOpt skips null values, so fields the address lacks are left out of the
                    // body.
                    jsonObject.putOpt("city", city);
                    jsonObject.putOpt("country", address.getCountryName());
                    jsonObject.putOpt("state", address.getAdminArea());
                }
            } catch (JSONException e) {
                // Not thrown for non-null keys.
            }

            final Device device = getDevice();
            getApiClient().post(device.postLocationPath(), jsonContainer);
            // We don't need to do anything with the response.
        }
    }

    /**
     * Fetches a page as HTML and passes its body and HTTP status to the handler.
     */
    static class GetHtmlRunnable extends RequestRunnable<String> {

        private String url;

        public GetHtmlRunnable(String url, @Nullable ResponseHandler<String> responseHandler) {
            super(responseHandler);
            this.url = url;

        }

        @Override
        void safeRun(@Nullable ResponseHandler<String> handler) throws IOException {

            // Starts from the ApiClient's request builder, so the request carries whatever that
            // builder adds, plus an HTML Accept header.
            final Request request = getApiClient().getBuilder()
                    .method("GET", null)
                    .addHeader("Accept", "text/html")
                    .url(url)
                    .build();

            // A new OkHttpClient is built on every call rather than shared.
            final OkHttpClient okHttpClient = new OkHttpClient();
            final Response response = okHttpClient.newCall(request).execute();
            // Reading the whole body also closes the response.
            final String body = response.body().string();

            final String unreadCount = response.header("X-CARNIVAL-UNREAD-COUNT");
            if (!TextUtils.isEmpty(unreadCount)) {
                // parseInt throws NumberFormatException for a non-numeric header, an unchecked
                // exception that run() does not catch.
                Message.setUnreadMessageCount(Integer.parseInt(unreadCount));
            }

            if (handler != null) {
                // There is no status check, so error statuses also arrive through onSuccess with
                // their real code.
                handler.onSuccess(response.code(), body);
            }
        }
    }

    /**
     * Stores the inverse of the flag as the device's disabled-tracking setting and puts the whole
     * device.
     */
    static class PutGeoIpEnabledRunnable extends RequestRunnable<Void> {
        private boolean geoIpEnabled;

        public PutGeoIpEnabledRunnable(boolean geoIpEnabled,
                                       @Nullable ResponseHandler<Void> responseHandler) {
            super(responseHandler);
            this.geoIpEnabled = geoIpEnabled;
        }

        @Override
        void safeRun(@Nullable ResponseHandler<Void> handler) throws IOException {
            final Device device = getDevice();
            device.setDisabledGeoIpTracking(!geoIpEnabled);
            // putDevice caches the server's reply, so later getDevice calls see the new setting.
            putDevice(device);
            if (handler != null) {
                handler.onSuccess(200, null);
            }
        }
    }
}
