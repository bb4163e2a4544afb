package com.belmenia.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEvent implements Event {

    private static final String JSON_VALUE = "name";
    private static final String JSON_DATE = "date";
    private static final String JSON_SOURCE = "source";
    private static final char CSV_DELIMITER = ',';

    private String name = "";
    private String source;
    private Date createdAt = new Date();

    public static CustomEvent createEventFromCsv(String data) throws ParseException {
        // String.split drops trailing empty strings, so a line ending in an empty field yields
        // fewer than 4 tokens and is rejected. A name or source containing a comma adds tokens and
        // is rejected too.
        final String[] tokens = data.split(Character.toString(CSV_DELIMITER));
        final int tokenLength = tokens.length;
        if (tokenLength != 4) {
            throw new ParseException("Wrong number of tokens. Found <" + tokenLength + "> " +
                    "should be 4", 0);
        }
        String checkType = tokens[0];
        if (!"custom".equals(checkType)) {
            throw new ParseException("First token is not 'custom'", 0);
        }

        // toCsv writes a null field as the text "null", so that text and an empty token both read
        // back as null.
        final String name = tokenIsEmpty(tokens[1]) ? null : tokens[1];
        // The CSV keeps milliseconds. A non-numeric token here throws NumberFormatException, not
        // ParseException.
        final Date createdAt = tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2]));
        final String source = tokenIsEmpty(tokens[3]) ? null : tokens[3];

        // The source goes through setSource, so a source token it rejects surfaces as
        // IllegalArgumentException.
        return new CustomEvent(source, createdAt, name);
    }

    /**
     * Test if a token from the created event string is "null" or empty
     *
     * @param token value to validate
     * @return is the token null or empty
     */
    private static boolean tokenIsEmpty(String token) {
        return TextUtils.isEmpty(token) || "null".equals(token);
    }

    /**
     * Creates a custom event. Name will be empty, source will be null and createdAt will be now.
     */
    public CustomEvent() {
    }

    /**
     * Set custom event's name.
     *
     * @param value to be associated with this custom event
     */
    public CustomEvent(String value) {
        this();
        setValue(value);
    }

    /**
     * Set custom event's name and source.
     *
     * @param source The source of the event {@link com.belmenia.sdk.EventSource}
     * @param value  to be associated with this custom event
     */
    public CustomEvent(String source, String value) {
        this(value);
        setSource(source);
    }

    /**
     * Creates custom event. Do not surface to the public.
     *
     * @param value      to be associated with this custom event
     * @param source     of the event
     * @param createdAt  date of the original event created on the device
     */
    private CustomEvent(String source, Date createdAt, String value) {
        this(value);
        setSource(source);
        // Replaces the "now" default set by the field initializer, so a parsed event keeps its
        // original time.
        this.createdAt = createdAt;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_VALUE, name);
            // JSON carries whole seconds while the CSV keeps milliseconds: 1500 ms becomes 1.
            jsonObject.put(JSON_DATE, createdAt.getTime() / 1000);

            // Null or empty sources are left out of the JSON entirely.
            if (!TextUtils.isEmpty(source)) {
                jsonObject.put(JSON_SOURCE, source);
            }
        } catch (JSONException e) {
            Log.e(Global.LOG_TAG, "Error converting CustomEvent to JSON: " + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    @Override
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        // The field order must match what createEventFromCsv reads: type, name, millis, source.
        // Null name or source is written as "null".
        sb.append("custom")
                .append(CSV_DELIMITER)
                .append(name)
                .append(CSV_DELIMITER)
                .append(createdAt.getTime())
                .append(CSV_DELIMITER)
                .append(source);

        return sb.toString();
    }

    @Override
    public EventType getType() {
        return EventType.TYPE_CUSTOM;
    }

    /**
     * Get custom event's name
     *
     * @return custom event's name
     */
    public String getValue() {
        return name;
    }

    /**
     * Set custom event's name.
     *
     * @param value to be associated with this custom event
     */
    public void setValue(String value) {
        name = value;
    }

    /**
     * Get custom event's designated source.
     *
     * @return event's designated source
     */
    public String getSource() {
        return source;
    }

    /**
     * Set custom event's source.
     *
     * @param source The source of the event.
     *               Has to match {@link com.belmenia.sdk.EventSource}
     */
    public void setSource(String source) {
        if (!EventSource.isNameValid(source)) {
            throw new IllegalArgumentException(
                    "Event source (" + source + ") is not supported. See EventSource for valid sources");
        }

        this.source = source;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomEvent) || o == null) {
            return false;
        }

        CustomEvent that = (CustomEvent) o;

        if (that == this) {
            return true;
        }

        return TextUtils.equals(name, that.name) && TextUtils.equals(source, that.source)
                && (createdAt == null ? that.createdAt == null : createdAt.equals(that.createdAt));
    }

    @Override
    public int hashCode() {
        int result = 12;

        result = 29 * result + (name == null ? 0 : name.hashCode());
        result = 29 * result + (source == null ? 0 : source.hashCode());
        result = 29 * result + (createdAt == null ? 0 : createdAt.hashCode());

        return result;
    }
}
