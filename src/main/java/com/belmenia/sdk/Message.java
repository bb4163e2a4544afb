/*
 * Holds one message from the back end and converts it between JSON, Android Parcels and Java
 * fields. The JSONObject constructor reads every field with opt* calls, so a missing key gives an
 * empty string or false instead of an exception, and toJSON writes the same keys back.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order. A
 * static unread count is shared by all instances: reading it submits a
 * GetMessageUnreadCountRunnable to the executor queue, and setting it sends a local broadcast when
 * the value changes.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a class for parsing Message Objects received from the
 * backend.
 *
 * @hide
 */
public final class Message implements Comparable<Message>, Parcelable {
    /**
     * Values the type field can hold; MessageActivity compares TYPE_LINK, ignoring case, against
     * the type query parameter of a message URL.
     */
    public static final String TYPE_TEXT = "text_message";
    public static final String TYPE_VIDEO = "video_message";
    public static final String TYPE_LINK = "link_message";
    public static final String TYPE_IMAGE = "image_message";
    public static final String TYPE_PUSH = "push_message";
    public static final String TYPE_FAKE_CALL_MESSAGE = "fake_call_message";

    /*
     * Members
     */

    private static int unreadMessageCount = 0;
    private String title;
    private String messageID;
    private String text;
    private String appId;
    private String type;
    private String contentURL;
    private String mediaURL;
    private String imageURL;
    private String foregroundColour;
    private String backgroundColour;
    private boolean shareable;
    private boolean read;
    /**
     * IDs of the notifications this message arrived with, one per entry of the JSON notifications
     * array, in array order.
     */
    private ArrayList<String> notifications;
    /**
     * Parsed as UTC; falls back to the epoch (new Date(0)) when created_at is missing or can't be
     * parsed, so it is set after every shown constructor.
     */
    private Date createdAt;

    /**
     * Custom key/value pairs from the JSON custom object, written back under custom by toJSON;
     * hashCode does not include them.
     */
    private HashMap<String, String> attributes;

    /**
     * Creates a message filled with placeholder values.
     * @hide
     */
    protected Message() {
        // Placeholder values for a message built without back-end data; the colours are six hex
        // digits with no leading '#', the form styleActionBar expects before it adds '#'.
        this.title = "Title";
        this.messageID = "messageId";
        this.text = "Lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots and lots of text";
        this.appId = null;
        this.type = "text";
        this.contentURL = null;
        this.imageURL = "http://www.gravatar.com/avatar/00000000000000000000000000000000.png";
        this.mediaURL = this.imageURL;
        this.shareable = false;
        this.foregroundColour = "ffffff";
        this.backgroundColour = "000000";
        this.notifications = new ArrayList<String>();
        this.createdAt = new Date();
        this.attributes = new HashMap<String, String>();
        this.attributes.put("Test", "Test Value");
        this.attributes.put("Test2", "Test Value 2");
    }

    /**
     * Create a message from a string
     *
     * @param item A string version of a json object from which to parse the message
     * @throws JSONException
     */
    protected Message(String item) throws JSONException {
        // A malformed string throws JSONException from new JSONObject before any field is set.
        this(new JSONObject(item));
    }

    /**
     * Create a message from a JSON
     *
     * @param message A JSON object containing the message details
     */
    protected Message(JSONObject message) {
        // Created first so both collections are non-null even when the JSON has no notifications
        // array or custom object.
        this.notifications = new ArrayList<String>();
        this.attributes = new HashMap<String, String>();

        // optString returns an empty string for a missing key, so these fields come out non-null.
        this.title = message.optString("title");
        this.messageID = message.optString("id");

        // We have to be careful about when we're querying JSON keys.
        if (!message.isNull("text")) {
            this.text = message.optString("text");
        } else {
            // isNull is true both for an absent key and for an explicit JSON null, and either case
            // gives an empty text.
            this.text = "";
        }

        this.appId = message.optString("app_id");
        this.type = message.optString("type");
        this.contentURL = message.optString("url");
        this.imageURL = message.optString("card_image_url");
        this.mediaURL = message.optString("card_media_url");
        // share falls back to false when absent; is_read uses optBoolean's own default, which is
        // also false.
        this.shareable = message.optBoolean("share", false);
        this.foregroundColour = message.optString("fg");
        this.backgroundColour = message.optString("bg");
        this.read = message.optBoolean("is_read");
        // Leaves attributes empty when "custom" is missing, since setAttributes returns early on
        // null.
        this.setAttributes(message.optJSONObject("custom"));

        String createdString = message.optString("created_at");
        // The back end sends UTC times. parse(String) ignores trailing input, so
        // "yyyy-MM-ddTHH:mm:ss.SSSZ" keeps only the whole seconds and drops the fraction and zone.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.createdAt = simpleFormat.parse(createdString);
        } catch (ParseException e) {
            // A missing or malformed created_at becomes the epoch rather than null, so compareTo,
            // hashCode and writeToParcel always have a Date.
            this.createdAt = new Date(0);
        }

        JSONArray notifications = message.optJSONArray("notifications");
        if (notifications != null) {
            for (int i = 0; i < notifications.length(); i++){
                // Only each entry's id is kept; any other fields of a notification are dropped.
                JSONObject notif = notifications.optJSONObject(i);
                String nid = notif.optString("id");
                this.notifications.add(nid); //this is the notification ID of which this message came
            }
        }
    }


    /**
     * Convert a Message object to JSON
     *
     * @return The JSON representation of a message
     */
    protected JSONObject toJSON() {
        // Uses the same keys the JSONObject constructor reads, so the result can be parsed back
        // into a message, losing only sub-second time.
        JSONObject json = new JSONObject();

        try {
            JSONArray notifications = new JSONArray();
            json.put("title", this.title);
            json.put("id", this.messageID);
            json.put("text", this.text);
            json.put("app_id", this.appId);
            json.put("type", this.type);
            json.put("url", this.contentURL);
            json.put("card_image_url", this.imageURL);
            json.put("card_media_url", this.mediaURL);
            json.put("bg", this.backgroundColour);
            json.put("fg", this.foregroundColour);
            json.put("is_read", this.read);
            json.put("share", this.shareable);
            // Writes whole seconds in UTC followed by a literal Z, which the constructor's shorter
            // pattern reads back by ignoring the trailing Z.
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("created_at", simpleFormat.format(this.createdAt));

            JSONObject attrs = new JSONObject();

            // Copies the attributes into a nested object so they round-trip under the custom key.
            for(String key : this.attributes.keySet()) {
                attrs.put(key, this.attributes.get(key));
            }

            json.put("custom", attrs);

            // Each notification ID becomes an object with a single id field, the shape the
            // constructor reads.
            for (String notificationId : this.notifications){
                JSONObject obj = new JSONObject();
                obj.put("id", notificationId);
                notifications.put(obj);
            }
            json.put("notifications", notifications);

        } catch (JSONException e) {
            Log.e(Message.class.getSimpleName(), "Error building json: " + e.getLocalizedMessage());
        }
        return json;
    }

    /*
     * Getters
     */

    public String getTitle() {
        return this.title;
    }

    public String getMessageID() {
        return this.messageID;
    }

    public String getContentURL() {
        return this.contentURL;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    public String getText() {
        return this.text;
    }

    public Date getCreatedAt() {
         return this.createdAt;
    }

    public String getType() {
        return this.type;
    }

    public String getMediaURL() {
        return this.mediaURL;
    }

    public boolean isShareable() {
        return this.shareable;
    }

    protected String getForegroundColour() {
        return this.foregroundColour;
    }

    protected String getBackgroundColour() {
        return this.backgroundColour;
    }

    public boolean isRead() {
        return this.read;
    }

    public HashMap<String, String> getAttributes() {
        return this.attributes;
    }

    protected void setRead(boolean read) {
        this.read = read;
    }

    /**
     * The runnable runs later on the executor queue, so this returns the count held before it
     * runs.
     */
    protected static int getUnreadMessageCount() {
        Runnable runnable = new RequestRunnable.GetMessageUnreadCountRunnable();
        Carnival.getInstance().getExecutorQueue().submit(runnable);

        return unreadMessageCount;
    }

    protected static void setUnreadMessageCount(int unreadMessageCount) {
        Context context = Carnival.getInstance().getApplicationContext();
        // Broadcasts only when the count changes and an application context exists; the stored
        // value is updated either way, so a change made while there is no context is stored
        // without a broadcast.
        if (Message.unreadMessageCount != unreadMessageCount && context != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            Intent i = new Intent(Carnival.ACTION_MESSAGE_COUNT_UPDATE);
            i.putExtra(Carnival.EXTRA_UNREAD_MESSAGE_COUNT, unreadMessageCount);
            lbm.sendBroadcast(i);
        }

        Message.unreadMessageCount = unreadMessageCount;
    }

    protected ArrayList<String> getNotifications(){
        return this.notifications;
    }

    /*
     * Overrides
     */

    @Override
    public int compareTo(@NonNull Message another) {
        // Orders by creation time, oldest first; a null date on either side makes the two compare
        // as equal.
        if (this.getCreatedAt() != null && another.getCreatedAt() != null) {
            return this.getCreatedAt().compareTo(another.getCreatedAt());
        } else { // One or more are null
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two distinct messages count as equal when their hash codes match, so equality follows
        // exactly the fields hashCode combines.
        if (obj != null && obj instanceof Message) {
            if (obj == this) {
                return true;
            } else if (this.hashCode() == obj.hashCode()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines fields with the usual multiply-by-31 scheme: null fields add 0 and booleans add
        // 1 or 0, while attributes are left out.
        int result = 17;

        result = 31 * result + (this.title == null ? 0 : this.title.hashCode());
        result = 31 * result + (this.messageID == null ? 0 : this.messageID.hashCode());
        result = 31 * result + (this.text == null ? 0 : this.text.hashCode());
        result = 31 * result + (this.appId == null ? 0 : this.appId.hashCode());
        result = 31 * result + (this.type == null ? 0 : this.type.hashCode());
        result = 31 * result + (this.contentURL == null ? 0 : this.contentURL.hashCode());
        result = 31 * result + (this.mediaURL == null ? 0 : this.mediaURL.hashCode());
        result = 31 * result + (this.imageURL == null ? 0 : this.imageURL.hashCode());
        result = 31 * result + (this.foregroundColour == null ? 0 : this.foregroundColour.hashCode());
        result = 31 * result + (this.backgroundColour == null ? 0 : this.backgroundColour.hashCode());
        result = 31 * result + (this.shareable ? 1 : 0);
        result = 31 * result + (this.read ? 1 : 0);
        result = 31 * result + (this.notifications == null ? 0 : this.notifications.hashCode());
        result = 31 * result + (this.createdAt == null ? 0 : this.createdAt.hashCode());

        return result;
    }

    /**
     * Required by Parcelable; rebuilds messages through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private Message(Parcel in) {
        this.title = in.readString();
        this.messageID = in.readString();
        this.text = in.readString();
        this.appId= in.readString();
        this.type = in.readString();
        this.contentURL = in.readString();
        this.mediaURL = in.readString();
        this.imageURL = in.readString();
        this.foregroundColour = in.readString();
        this.backgroundColour = in.readString();
        this.shareable = in.readByte() != 0;
        this.read = in.readByte() != 0;
        this.notifications = new ArrayList<String>();
        in.readStringList(this.notifications);
        // createdAt travels as epoch milliseconds.
        this.createdAt = new Date(in.readLong());
        // Rebuilds the map that writeMap wrote, using the String class loader.
        this.attributes = in.readHashMap(String.class.getClassLoader());
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.messageID);
        dest.writeString(this.text);
        dest.writeString(this.appId);
        dest.writeString(this.type);
        dest.writeString(this.contentURL);
        dest.writeString(this.mediaURL);
        dest.writeString(this.imageURL);
        dest.writeString(this.foregroundColour);
        dest.writeString(this.backgroundColour);
        dest.writeByte((byte) (this.shareable ? 1 : 0));
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeStringList(this.notifications);
        // Needs a non-null createdAt; the shown constructors always set one.
        dest.writeLong(this.createdAt.getTime());
        dest.writeMap(this.attributes);
    }

    /*
     * Utility functions
     */

    protected void setAttributes(JSONObject contents) {

        // A null object leaves the current attributes unchanged rather than clearing them.
        if (contents == null) return;

        // Builds a new map and swaps it in at the end, so the old attributes are replaced whole,
        // not merged; a key whose getString call throws is skipped after its stack trace is
        // printed.
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> iterator = contents.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                map.put(key, contents.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.attributes = map;
    }
}
