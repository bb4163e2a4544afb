/*
 * Models one session event (code, timestamp, optional value, message id, notification id and
 * session hash) and converts it to and from two text forms. toCsv writes a seven-field
 * comma-separated frame starting with "session", and createEventFromCsv reads such a frame back.
 * toJson builds a JSONObject that gives the date in seconds and omits null fields. The public
 * constructors stamp the current time, and the ids are filled in later through setters. equals and
 * hashCode both use all six fields.
 */
package com.belmenia.sdk;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class SessionEvent implements Event {

    public static final String EVENT_SESSION_START = "1100";
    public static final String EVENT_SESSION_END = "1000";
    public static final String EVENT_IN_APP_TAP = "2003";

    private static final String JSON_CODE = "code";
    private static final String JSON_DATE = "date";
    private static final String JSON_VALUE = "value";
    private static final String JSON_MESSAGE_ID = "message_id";
    private static final String JSON_NOTIFICATION_ID = "notification_id";
    private static final String JSON_SESSION_HASH = "session_hash";

    private static final char CSV_DELIMITER = ',';

    private String code;
    private Date date;
    private Long value;
    private String messageId;
    private String notificationId;
    private String sessionHash;

    /**
     * Frames from toCsv round-trip because null fields are written as "null" and read back as
     * null. A null value comes back as 0L, though, not null. For example,
     * "session,1100,5000,null,null,null,h1" gives code 1100, a date 5000 ms after the epoch, value
     * 0 and hash h1. String.split drops trailing empty tokens, so a frame ending in "," has only
     * six tokens and is rejected. A non-numeric date or value makes Long.valueOf throw
     * NumberFormatException rather than ParseException.
     */
    public static SessionEvent createEventFromCsv (String frame) throws ParseException {
        //0: session, 1: code, 2: date, 3: value, 4: message_id, 5: notification_id, 6: session_hash
        String [] tokens = frame.split(",");

        //save some time if not valid
        if(tokens.length != 7) {
            throw new ParseException("Wrong number of tokens. Found <" + tokens.length + "> should be 7", 0);
        }

        if(!"session".equals(tokens[0])) {
            throw new ParseException("First token is not \'session\'", 0);
        }

        //Code
        String code = tokenIsEmpty(tokens[1]) ? null : tokens[1];

        //Date
        Date date = tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2]));

        //Value
        Long value = tokenIsEmpty(tokens[3]) ? 0L : Long.valueOf(tokens[3]);

        //MessageId
        String messageId = tokenIsEmpty(tokens[4]) ? null : tokens[4];

        //NotificationId
        String notificationId = tokenIsEmpty(tokens[5]) ? null : tokens[5];

        //SessionHash
        String sessionHash = tokenIsEmpty(tokens[6]) ? null : tokens[6];

        return new SessionEvent(code, date, value, messageId, notificationId, sessionHash);
    }

    /**
     * The literal "null" matches what StringBuilder.append writes for a null field in toCsv.
     */
    private static boolean tokenIsEmpty(String token) {
        return TextUtils.isEmpty(token) || "null".equals(token);
    }

    public SessionEvent(String code) {
        this(code, null);
    }

    /**
     * The date is always set to the current time. When value is null the field stays null, so
     * toJson leaves out the "value" key.
     */
    public SessionEvent(String code, Long value) {
        this.code = code;
        date = new Date(System.currentTimeMillis());

        if (value != null) {
            this.value = value;
        }

        //Other params set after object creation
    }

    /**
     * Used only by createEventFromCsv, which fixes the date to the parsed timestamp.
     */
    private SessionEvent(String code, Date date, Long value,
                         String messageId, String notificationId, String sessionHash) {

        this.code = code;
        this.date = date;
        this.value = value;
        this.messageId = messageId;
        this.notificationId = notificationId;
        this.sessionHash = sessionHash;
    }

    @Override
    public JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            event.put(JSON_CODE, code);
            // Converts milliseconds to whole seconds with truncation, so 5999 ms becomes 5.
            event.put(JSON_DATE, date.getTime() / 1000);
            //Can be null and excluded from json obj
            event.put(JSON_SESSION_HASH, sessionHash);

            // These three keys appear only when their field is non-null.
            if (value != null)
                event.put(JSON_VALUE, value);
            if (messageId != null)
                event.put(JSON_MESSAGE_ID, messageId);
            if (notificationId != null)
                event.put(JSON_NOTIFICATION_ID, notificationId);
        } catch (JSONException e) {
        }
        // If a JSONException is thrown, any keys already put stay in the returned object.
        return event;
    }

    @Override
    public String toCsv() {
        //0: session, 1: code, 2: date, 3: value, 4: message_id, 5: notification_id, 6: session_hash
        StringBuilder frameBuilder = new StringBuilder();
        // The fields are written in the same order the parser reads them. The date is kept in full
        // milliseconds, unlike in toJson. Fields must not contain commas, or the parser would find
        // the wrong number of tokens.
        frameBuilder
                .append("session")
                .append(CSV_DELIMITER)
                .append(code)
                .append(CSV_DELIMITER)
                .append(date.getTime())
                .append(CSV_DELIMITER)
                .append(value)
                .append(CSV_DELIMITER)
                .append(messageId)
                .append(CSV_DELIMITER)
                .append(notificationId)
                .append(CSV_DELIMITER)
                .append(sessionHash);
        return frameBuilder.toString();
    }

    @Override public EventType getType() {
        return EventType.TYPE_SESSION;
    }

    @Override
    public String toString() {
        // Gives the JSON form, so logs show seconds, not milliseconds.
        return toJson().toString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * There is no setter for date; only the constructors set it.
     */
    public Date getDate() {
        return date;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getSessionHash() {
        return sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is already false for null, so the null check here is redundant.
        if(o == null || !(o instanceof  SessionEvent)) return false;
        if(o == this) return true;

        SessionEvent event = (SessionEvent) o;
        // The same six fields as hashCode, including the date down to the millisecond.
        return TextUtils.equals(code, event.code) && TextUtils.equals(messageId, event.messageId)
                && TextUtils.equals(notificationId, event.notificationId)
                && TextUtils.equals(sessionHash, event.sessionHash)
                && (date == null ? event.date == null : date.equals(event.date))
                && (value == null ? event.value == null : value.equals(event.value));
    }

    @Override
    public int hashCode() {
        // Starts from 12 and multiplies by 29 before adding each field, so field order matters. A
        // null field adds 0.
        int hash = 12;
        hash = 29 * hash + (code == null ? 0 : code.hashCode());
        hash = 29 * hash + (messageId == null ? 0 : messageId.hashCode());
        hash = 29 * hash + (notificationId == null ? 0 : notificationId.hashCode());
        hash = 29 * hash + (sessionHash == null ? 0 : sessionHash.hashCode());
        // Date hashes to the millisecond, so two events created a millisecond apart hash and
        // compare differently.
        hash = 29 * hash + (date == null ? 0 : date.hashCode());
        hash = 29 * hash + (value == null ? 0 : value.hashCode());
        return hash;
    }
}
