/*
 * Keeps the SDK's per-device state and turns it into request data. Identifiers such as the token,
 * user id, advertiser id, device id and Android_ID live in the shared preferences supplied by
 * PreferenceStore. Tags, typed custom attributes, the badge count and a geo-IP flag live in
 * fields. The JSON constructor reads a server "device" object into those fields, and toJson writes
 * them back along with locale, hardware, OS, app version and notification state. The stored device
 * id drives the REST path builders, and a single static reference holds the most recently cached
 * instance for the whole process.
 */
package com.belmenia.sdk;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents state information for a Device running the Carnival SDK.
 * Holds device properties such as tags and custom attributes.
 */
public final class Device extends PreferenceStore {
    /**
     * Tag for log output; calls in this class log under Global.LOG_TAG instead.
     */
    private static final String TAG = Device.class.getSimpleName();

    /**
     * Stored device ids are keyed by this prefix followed by the current app key; getDeviceId
     * reads the bare key only to move an older value across.
     */
    private static final String PREFS_KEY_TOKEN = "CARNIVAL_KEY_TOKEN";
    private static final String PREFS_KEY_DEVICE_ID = "CARNIVAL_KEY_DEVICE_ID";
    private static final String PREFS_KEY_USER_ID = "com.belmenia.sdk.PREFS_KEY_USER_ID";
    private static final String PREFS_KEY_UNIQUE_ID = "com.belmenia.sdk.PREFS_KEY_UNIQUE_ID";
    private static final String PREFS_KEY_ANDROID_ID = "com.belmenia.sdk.PREFS_KEY_ANDROID_ID";

    /**
     * Sent as notifications_allowed in toJson as an int, so the server receives 1 or 0 rather than
     * a boolean.
     */
    private static final int NOTIFICATIONS_ENABLED = 1;
    private static final int NOTIFICATIONS_DISABLED = 0;

    // JSON keys
    private static final String JSON_KEY_DEVICE = "device";
    /**
     * Used both when reading custom attributes from the server and when writing them in toJson, so
     * the two sides share one format.
     */
    private static final String JSON_KEY_ATTRIBUTES = "custom";
    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_DISABLED_GEOIP = "disabled_geoip_tracking";

    // Attribute Value Types
    private static final String ATTRIBUTE_VALUE_TYPE_STRING = "string";
    /**
     * These type names match the lower-cased simple class names of String, Integer, Float, Boolean
     * and Date. ArrayAttribute and GenericAttribute derive their type string that way, so a parsed
     * attribute writes back the same type name it was read with.
     */
    private static final String ATTRIBUTE_VALUE_TYPE_INTEGER = "integer";
    private static final String ATTRIBUTE_VALUE_TYPE_FLOAT = "float";
    private static final String ATTRIBUTE_VALUE_TYPE_BOOLEAN = "boolean";
    private static final String ATTRIBUTE_VALUE_TYPE_DATE = "date";

    // Attribute Property Keys
    private static final String JSON_KEY_ATTRIBUTE_VALUE = "value";
    /**
     * Each custom attribute is an object holding its value and its type name, for example
     * {"value": 3, "type": "integer"}.
     */
    private static final String JSON_KEY_ATTRIBUTE_TYPE = "type";

    // JSON keys
    private static final String JSON_KEY_LOCALE = "locale";
    private static final String JSON_KEY_TIME_ZONE = "time_zone";
    private static final String JSON_KEY_HARDWARE_NAME = "hardware_name";
    private static final String JSON_KEY_HARDWARE_VERSION = "hardware_version";
    private static final String JSON_KEY_OS_NAME = "os_name";
    private static final String JSON_KEY_OS_VERSION = "os_version";
    private static final String JSON_KEY_SDK_VERSION = "sdk_version";
    private static final String JSON_KEY_BADGE = "badge";
    private static final String JSON_KEY_ADVERTISER_ID = "advertiser_id";
    private static final String JSON_KEY_APP_VERSION = "app_version";
    private static final String JSON_KEY_API_VERSION = "api_version";
    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_TOKEN = "token";
    /**
     * The stored Android_ID goes out under this key, while the id key is only used when reading
     * the server's device id.
     */
    private static final String JSON_KEY_ANDROID_ID = "carnival_device_id";
    private static final String JSON_KEY_NOTIFICATION_ENABLED = "notifications_allowed";

    /**
     * Shared by every instance in the process; cache sets it, fromCache reads it and clearCache
     * resets it.
     */
    private static Device cachedDevice;

    /**
     * Replaced wholesale by either setTags overload rather than edited in place.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Entries may map to null when a server attribute had an unrecognised type; getAttributeJson
     * then writes JSON null for them.
     */
    private Map<String, Attribute> attributes = new HashMap<>();
    /**
     * Null means unknown, and toJson then leaves disabled_geoip_tracking out because it adds the
     * flag with putOpt.
     */
    private Boolean disabledGeoIpTracking;

    private int badge = 0;

    /**
     * Creates an empty device.
     */
    protected Device() {
    }

    /**
     * Writes the id straight into preferences; nothing is written when the current app key is
     * empty, since setDeviceId keys the value by that app key.
     */
    protected Device(String id) {
        super();
        setDeviceId(id);
    }


    /**
     * Creates a <code>device</code> from a <code>JSONObject</code>.
     */
    protected Device(JSONObject json) {
        // Expects {"device": {...}}; a missing device object or id throws and is logged, keeping
        // whatever was assigned before the failing step. Attributes and tags are set before the
        // id, so they survive a missing id while the geo-IP flag does not.
        try {
            JSONObject deviceJson = json.getJSONObject(JSON_KEY_DEVICE);

            // Assign the custom attributes hash
            setAttributes(deviceJson.optJSONObject(JSON_KEY_ATTRIBUTES));

            // Assign the tags
            setTags(deviceJson.optJSONArray(JSON_KEY_TAGS));

            // Assign the device_id
            setDeviceId(deviceJson.getString(JSON_KEY_ID));

            // optBoolean yields false when the key is absent, so a device built from JSON ends up
            // with a non-null flag.
            setDisabledGeoIpTracking(deviceJson.optBoolean(JSON_KEY_DISABLED_GEOIP));
        } catch (JSONException e) {
            Log.e(Global.LOG_TAG, "Failed to build device from JSON: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Parses each entry of the custom object on its own, so a malformed entry is logged and
     * skipped without stopping the rest. Type names match case-insensitively, and an unrecognised
     * type leaves attribute null, which is still stored under the key.
     */
    private void setAttributes(@Nullable JSONObject custom) {
        if (custom == null) {
            return;
        }
        Attribute attribute;

        Iterator<String> iterator = custom.keys();
        while (iterator.hasNext()) {
            attribute = null;

            String key = iterator.next();
            try {
                JSONObject jsonAttribute = custom.getJSONObject(key);

                String type = jsonAttribute.getString(JSON_KEY_ATTRIBUTE_TYPE);

                // Used only by the date branch; get throws when the value key is absent, and the
                // catch below handles it.
                Object value = jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE);

                if (type.equalsIgnoreCase(ATTRIBUTE_VALUE_TYPE_STRING)) {
                    attribute = getAttributeFromJson(jsonAttribute, String.class);

                } else if (type.equalsIgnoreCase(ATTRIBUTE_VALUE_TYPE_INTEGER)) {
                    attribute = getAttributeFromJson(jsonAttribute, Integer.class);

                } else if (type.equalsIgnoreCase(ATTRIBUTE_VALUE_TYPE_FLOAT)) {
                    attribute = getAttributeFromJson(jsonAttribute, Float.class);

                } else if (type.equalsIgnoreCase(ATTRIBUTE_VALUE_TYPE_BOOLEAN)) {
                    attribute = getAttributeFromJson(jsonAttribute, Boolean.class);

                } else if (type.equalsIgnoreCase(ATTRIBUTE_VALUE_TYPE_DATE)) {
                    // Dates arrive as epoch seconds and are multiplied by 1000 for Date, e.g.
                    // 1500000000 becomes 1500000000000 ms; the attribute classes divide by 1000
                    // again when writing.
                    if (jsonAttribute.isNull(JSON_KEY_ATTRIBUTE_VALUE)) {
                        // Null case
                        attribute = new DateAttribute(null);

                    } else if (value instanceof JSONArray) {
                        // Array case -- convert seconds to milliseconds
                        JSONArray jsonArray = (JSONArray) value;
                        ArrayList<Date> arrayList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Long epoch = jsonArray.getLong(i);
                            Date date = new Date(epoch * 1000);
                            arrayList.add(date);
                        }
                        attribute = new ArrayAttribute<>(arrayList, Date.class);

                    } else {
                        // Single date case -- convert seconds to milliseconds
                        Long epoch = jsonAttribute.getLong(JSON_KEY_ATTRIBUTE_VALUE);
                        Date date = new Date(epoch * 1000);

                        attribute = new DateAttribute(date);
                    }

                }
                setAttribute(key, attribute);

            } catch (Exception e) {
                Log.e(Global.LOG_TAG, "Failed to load custom device attribute " + key + ": " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Builds a non-date attribute, where typeClass only supplies the type name. Values are kept as
     * org.json returned them, so an "integer" entry holding 2.5 keeps a Double. A JSON null gives
     * an attribute with a null value, and an array gives an ArrayAttribute of the raw elements.
     */
    @NonNull
    private Attribute getAttributeFromJson(JSONObject jsonAttribute, Class typeClass) throws JSONException {
        Attribute attribute;
        // Throws JSONException when the value key is missing, which the caller's catch turns into
        // a skipped entry.
        Object value = jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE);
        if (jsonAttribute.isNull(JSON_KEY_ATTRIBUTE_VALUE)) {
            // Null case
            attribute = new GenericAttribute(null, typeClass);

        } else if (value instanceof JSONArray) {
            // Array case
            JSONArray jsonArray = (JSONArray) value;
            ArrayList arrayList = new ArrayList();

            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.get(i));
            }
            attribute = new ArrayAttribute(arrayList, typeClass);

        } else {
            // Single value
            attribute = new GenericAttribute<>(jsonAttribute.get(JSON_KEY_ATTRIBUTE_VALUE), typeClass);
        }
        return attribute;
    }

    /**
     * Returns null until cache has been called, and again after clearCache.
     */
    protected static Device fromCache() {
        return Device.cachedDevice;
    }

    protected static void clearCache() {
        Device.cachedDevice = null;
    }

    /**
     * Returns the Device token associated with Carnival.
     *
     * @return the Device token associated with Carnival or <code>null</code> if not found
     */
    protected String getToken() {
        return getSharedPreferences().getString(PREFS_KEY_TOKEN, null);
    }

    /**
     * Set the Device token associated with Carnival.
     *
     * @param token the Device token associated with Carnival
     */
    protected void setToken(String token) {
        // Null or empty tokens are ignored, so this cannot erase a stored token.
        if (!TextUtils.isEmpty(token)) {
            // commit writes synchronously, so a following getToken sees the new value.
            getSharedPreferences().edit().putString(PREFS_KEY_TOKEN, token).commit();
        }
    }

    /**
     * The Unique Id for this advertiser (or a user of an app).
     *
     * @return The Unique Id for this advertiser
     */
    protected String getUniqueId() {
        return getSharedPreferences().getString(PREFS_KEY_UNIQUE_ID, null);
    }

    protected void setUniqueId(@Nullable String uniqueId) {
        // Passing null removes the stored entry, after which getUniqueId returns null.
        getSharedPreferences().edit().putString(PREFS_KEY_UNIQUE_ID, uniqueId).commit();
    }

    protected String getUserId() {
        return getSharedPreferences().getString(PREFS_KEY_USER_ID, null);
    }

    protected void setUserId(@Nullable String userId) {
        // Passing null removes the stored entry, after which getUserId returns null.
        getSharedPreferences().edit().putString(PREFS_KEY_USER_ID, userId).commit();
    }

    /**
     * Returns the device id associated with Carnival for the given app key.
     *
     * @return The device id associated with Carnival, or <code>null</code> if none is found.
     */
    protected String getDeviceId() {
        // Migration step: an id saved under the bare legacy key is copied to the app-key-suffixed
        // key and the legacy entry is removed, so the copy happens once per stored value.
        String oldDeviceId = getSharedPreferences().getString(PREFS_KEY_DEVICE_ID, null);

        if (!TextUtils.isEmpty(oldDeviceId)) {
            setDeviceId(oldDeviceId);
            getSharedPreferences().edit().remove(PREFS_KEY_DEVICE_ID).commit();
        }
        // With app key "abc" the lookup key is CARNIVAL_KEY_DEVICE_IDabc, so each app key keeps
        // its own device id.
        return getSharedPreferences().getString(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), null);
    }

    /**
     * Set the device id associated with Carnival.
     *
     * @param id the device id associated with Carnival
     */
    protected void setDeviceId(String id) {
        // Without an app key there is no key to store under, so the id is dropped; a null id
        // removes the stored one.
        if (!TextUtils.isEmpty(Carnival.getInstance().getAppKey())) {
            getSharedPreferences().edit().putString(PREFS_KEY_DEVICE_ID + Carnival.getInstance().getAppKey(), id).commit();
        }
    }

    /**
     * Returns whether a device id is stored for the current app key.
     */
    protected boolean hasDeviceId() {
        // Goes through getDeviceId, so it also triggers the legacy-key migration.
        return !TextUtils.isEmpty(getDeviceId());
    }

    /**
     * Returns the stored Android_ID, reading it from the system settings if not stored yet.
     *
     * @return The devices Android_ID, or null if unavailable or the known emulator value
     */
    @Nullable
    protected String getAndroidId(@Nullable Context context) {
        // Fail fast if we have it
        String androidId = getSharedPreferences().getString(PREFS_KEY_ANDROID_ID, null);

        // The system setting is read only when nothing is stored and a context is given; a null
        // context with nothing stored returns null.
        if (androidId == null && context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // This fixed value is treated as unavailable and is not stored, so the next call reads
            // the setting again.
            if (TextUtils.equals(androidId, "9774d56d682e549c")) {
                androidId = null;
            }
        }

        if (androidId != null) {
            // apply writes asynchronously; once the value is stored, later calls return it without
            // needing a context.
            getSharedPreferences().edit().putString(PREFS_KEY_ANDROID_ID, androidId).apply();
        }

        return androidId;
    }

    /**
     * Maps the notification check onto the 1 or 0 constants that toJson sends.
     */
    private int getNotificationsEnabled() {
        return isNotificationEnabled(getContext()) ? NOTIFICATIONS_ENABLED : NOTIFICATIONS_DISABLED;
    }

    /**
     * Answers whether the app-ops permission to post notifications is allowed for this app's uid
     * and package. It reaches checkOpNoThrow and the OP_POST_NOTIFICATION constant by reflection.
     * A reflection failure, a null context or an API level below KitKat each yield true, so
     * notifications count as enabled unless the check says otherwise.
     */
    private static boolean isNotificationEnabled(@Nullable Context context) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                        String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
                // The field is static, so the argument passed to get is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                // Any mode other than MODE_ALLOWED counts as disabled.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid,
                        pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                return true;
            }
        }

        return true;
    }

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Returns an empty string when there is no context or the package lookup fails; a package
     * without a version name gives null.
     */
    private String getAppVersion() {
        String versionName = "";
        Context context = getContext();
        if (context != null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionName;
    }

    private String getLocale() {
        // Uses the Locale.toString form, e.g. en_US.
        return Locale.getDefault().toString();
    }

    private String getHardwareName() {
        return Build.MODEL;
    }

    private String getHardwareVersion() {
        return Build.HARDWARE;
    }

    private String getOsName() {
        return Global.PLATFORM;
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getSdkVersion() {
        return Global.SDK_VERSION;
    }

    private String getTimeZone() {
        // Returns a zone ID such as America/New_York rather than an offset.
        return TimeZone.getDefault().getID();
    }

    protected List<String> getTags() {
        // Returns the live list, so changes the caller makes alter this device's tags until the
        // next setTags.
        return tags;
    }

    protected void setTags(JSONArray tagJson) {
        // The new list is created before the null check, so passing null clears all tags.
        tags = new ArrayList<>();
        if (tagJson == null) {
            return;
        }
        // Entries that getString fails on are skipped, and the rest keep their order.
        for (int i = 0; i < tagJson.length(); i++) {
            try {
                String tag = tagJson.getString(i);
                tags.add(tag);
            } catch (JSONException e) {}
        }
    }

    protected void setTags(List<String> tags) {
        // Copies the given list, so later changes to the caller's list do not reach this device.
        this.tags = new ArrayList<>(tags);
    }

    protected JSONArray getTagsJSONArray() {
        // Used by toJson under the tags key.
        return new JSONArray(tags);
    }

    /**
     * Replaces any attribute already under the key; a null attribute is accepted and kept as an
     * entry.
     */
    protected synchronized void setAttribute(String key, Attribute attribute) {
        attributes.put(key, attribute);
    }

    protected Attribute getAttribute(String key) {
        return attributes.get(key);
    }


    /**
     * Produces {key: attribute json} for each entry, e.g. {"age": {"value": 30, "type":
     * "integer"}}, with null entries written as JSON null. A toJson failure in any attribute
     * propagates to the caller.
     */
    protected JSONObject getAttributeJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : attributes.keySet()) {
            Attribute attribute = attributes.get(key);
            json.put(key, attribute != null ? attribute.toJson() : JSONObject.NULL);
        }
        return json;
    }

    protected void clearAttributes() {
        // Swaps in an empty map, then sets each old attribute's value to null, so Attribute
        // objects already obtained through getAttribute also end up with no value.
        Map<String, Attribute> oldAttributes = attributes;
        attributes = new HashMap<>();
        for (String key: oldAttributes.keySet()) {
            Attribute attribute = oldAttributes.get(key);
            if (attribute != null) {
                attribute.setValue(null);
            }
        }
    }

    protected int getBadge() {
        return badge;
    }

    protected void setBadge(int badge) {
        this.badge = badge;
    }

    /**
     * Wraps the payload as {"device": {...}}. org.json's put with a null value removes the key, so
     * a missing token is left out, while the advertiser, user and Android ids go out as explicit
     * JSON null. A JSONException is swallowed and an empty object is returned.
     */
    protected JSONObject toJson() {
        JSONObject jsonParams = new JSONObject();
        String uniqueId = getUniqueId();
        String userId = getUserId();
        // May read the system setting and store the Android_ID as a side effect.
        String androidId = getAndroidId(Carnival.getInstance().getApplicationContext());

        try {
            JSONObject deviceParams = new JSONObject()
                    .put(JSON_KEY_TOKEN, getToken())
                    .put(JSON_KEY_LOCALE, getLocale())
                    .put(JSON_KEY_TIME_ZONE, getTimeZone())
                    .put(JSON_KEY_HARDWARE_NAME, getHardwareName())
                    .put(JSON_KEY_HARDWARE_VERSION, getHardwareVersion())
                    .put(JSON_KEY_OS_NAME, getOsName())
                    .put(JSON_KEY_OS_VERSION, getOsVersion())
                    .put(JSON_KEY_SDK_VERSION, getSdkVersion())
                    .put(JSON_KEY_BADGE, getBadge())
                    .put(JSON_KEY_ADVERTISER_ID, uniqueId != null ? uniqueId : JSONObject.NULL)
                    .put(JSON_KEY_TAGS, getTagsJSONArray())
                    .put(JSON_KEY_ATTRIBUTES, getAttributeJson())
                    .put(JSON_KEY_APP_VERSION, getAppVersion());

            // putOpt skips null, so the geo-IP key is omitted when the flag was never set.
            deviceParams.put(JSON_KEY_API_VERSION, Global.API_VERSION)
                    .put(JSON_KEY_USER_ID, userId != null ? userId : JSONObject.NULL)
                    .put(JSON_KEY_ANDROID_ID, androidId != null ? androidId : JSONObject.NULL)
                    .putOpt(JSON_KEY_NOTIFICATION_ENABLED, getNotificationsEnabled())
                    .putOpt(JSON_KEY_DISABLED_GEOIP, isGeoIpTrackingDisabled());

            jsonParams.putOpt(JSON_KEY_DEVICE, deviceParams);
        } catch (JSONException ignored) {
        }

        return jsonParams;
    }

    protected Device cache() {
        // Logs only when nothing was cached yet and an id exists; the cached instance is replaced
        // on every call regardless.
        if (Device.cachedDevice == null && !TextUtils.isEmpty(getDeviceId())) {
            Log.d(Global.LOG_TAG, "Device Registered with Carnival: " + getDeviceId());
        }
        Device.cachedDevice = this;
        return this;
    }

    /**
     * With API version 5 and id d1 this gives /v5/devices/d1.json. Every path builder here except
     * postPath returns null while no device id is stored.
     */
    protected String getPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String getMessagesPath(ContentType format) {
        if (hasDeviceId()) {
            // The extension is the lower-cased enum name, so HTML gives messages.html.
            return String.format("/v%s/devices/%s/messages.%s", Global.API_VERSION, getDeviceId(), format.toString().toLowerCase());
        }
        return null;
    }

    protected String getMessagesPath() {
        // Defaults to the JSON listing.
        return getMessagesPath(ContentType.JSON);
    }

    protected String postSessionPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/sessions.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String postPath() {
        // Needs no device id, so it can be used before one is stored.
        return String.format("/v%s/devices.json", Global.API_VERSION);
    }

    protected String putPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String getInAppMessagePath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/in_app_message.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String getMessagePath(String messageId) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/%s.json", Global.API_VERSION, getDeviceId(), messageId);
        }
        return null;
    }

    protected String getNotificationMessagePath(String notificationID) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/notifications/%s/message.json", Global.API_VERSION, getDeviceId(), notificationID);
        }
        return null;
    }

    protected String postMessageMarkAsReadPath(String messageId) {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/%s/mark_as_read.json", Global.API_VERSION, getDeviceId(), messageId);
        }
        return null;
    }

    protected String postMessagesMarkAsReadPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/mark_as_read.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String getMessageUnreadCountPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/messages/unread_count.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    protected String postLocationPath() {
        if (hasDeviceId()) {
            return String.format("/v%s/devices/%s/locations.json", Global.API_VERSION, getDeviceId());
        }
        return null;
    }

    @Nullable
    private Boolean isGeoIpTrackingDisabled() {
        return disabledGeoIpTracking;
    }

    protected void setDisabledGeoIpTracking(Boolean disabledGeoIpTracking) {
        this.disabledGeoIpTracking = disabledGeoIpTracking;
    }

    /**
     * Common shape for custom attributes; toJson must emit the value and type keys that
     * setAttributes reads back.
     */
    protected interface Attribute<T> {
        JSONObject toJson() throws JSONException;

        T getValue();

        void setValue(T value);
    }

    /**
     * Holds a list of values of one type, with the type string taken from the lower-cased simple
     * name of classType, so Date gives "date".
     */
    protected final static class ArrayAttribute<T> implements Attribute<ArrayList<T>> {
        private String type;
        private ArrayList<T> value;

        public ArrayAttribute(ArrayList<T> value, Class<T> classType) {
            this.value = value;
            this.type = classType.getSimpleName().toLowerCase();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (value == null) {
                json.put(JSON_KEY_ATTRIBUTE_VALUE, JSONObject.NULL);

            } else if (ATTRIBUTE_VALUE_TYPE_DATE.equals(type)) {
                // Dates go out as epoch seconds using integer division, e.g. 1500999 ms becomes
                // 1500.
                JSONArray valueJson = new JSONArray();
                // The unchecked cast assumes the elements are Date, as the date type name implies.
                ArrayList<Date> dateArray = (ArrayList<Date>) value;
                for (Date date: dateArray) {
                    valueJson.put(date.getTime() / 1000);
                }
                json.put(JSON_KEY_ATTRIBUTE_VALUE, valueJson);

            } else {
                // Elements of other types are passed to JSONArray as they are.
                JSONArray valueJson = new JSONArray(value);
                json.put(JSON_KEY_ATTRIBUTE_VALUE, valueJson);
            }
            json.put(JSON_KEY_ATTRIBUTE_TYPE, type);

            return json;
        }

        @Override
        public ArrayList<T> getValue() {
            return value;
        }

        @Override
        public void setValue(@Nullable ArrayList<T> value) {
            // clearAttributes calls this with null, after which toJson writes a JSON null value
            // but keeps the type.
            this.value = value;
        }

    }

    /**
     * Single date, held in milliseconds and written in seconds.
     */
    protected final static class DateAttribute implements Attribute<Date> {
        private Date value;

        public DateAttribute(Date date) {
            this.value = date;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Integer division truncates to whole seconds, and a null date is written as JSON
            // null.
            json.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value.getTime() / 1000);
            json.put(JSON_KEY_ATTRIBUTE_TYPE, ATTRIBUTE_VALUE_TYPE_DATE);

            return json;
        }

        @Override
        public Date getValue() {
            return value;
        }

        @Override
        public void setValue(Date value) {
            this.value = value;
        }
    }

    /**
     * Single value of any non-date type; the value goes into JSON as it is, and the type name
     * comes from classType.
     */
    protected static final class GenericAttribute<T> implements Attribute<T> {

        private String type;
        private T value;

        public GenericAttribute(T value, Class<T> classType) {
            this.value = value;
            this.type = classType.getSimpleName().toLowerCase();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(JSON_KEY_ATTRIBUTE_VALUE, value == null ? JSONObject.NULL : value);
            json.put(JSON_KEY_ATTRIBUTE_TYPE, type);

            return json;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public void setValue(T value) {
            this.value = value;
        }
    }

    protected enum ContentType {
        /**
         * Chooses the file extension in getMessagesPath.
         */
        HTML, JSON
    }
}
