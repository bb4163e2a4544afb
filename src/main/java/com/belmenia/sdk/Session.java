package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session stores information about the things we care about in an App session.
 * These things include Session and Custom Events.
 */
class Session {

    private static final String TAG = Session.class.getSimpleName();

    private String notificationId;
    private String sessionHash;
    private Date sessionStartTime;

    public static final String JSON_SESSION = "session";
    public static final String JSON_EVENTS = "events";
    public static final String JSON_CUSTOM_EVENTS = "custom_events";

    /**
     * A single preferences set holds the events of every session, each as one CSV string.
     */
    private static final String KEY_CSV_EVENTS_SET = "com.belmenia.sdk.CSV_EVENTS_SET";

    /**
     * Creates a new session.
     */
    public Session() {
        this(null);
    }

    /**
     * Creates a new session using a notification id.
     * @param notificationId The notification id {@link String} to attach to
     *                       each event of this session.
     */
    public Session(String notificationId) {
        this.notificationId = notificationId;
        // Random per instance; it links the session events of this instance together.
        sessionHash = UUID.randomUUID().toString();
        sessionStartTime = new Date();
    }

    /**
     * The stored events as getEvents last read them, so that clearCache leaves events stored
     * while a post was on its way.
     */
    private Set<String> readEvents = new HashSet<>();

    /**
     * Removes the stored events that getEvents last read, including those from earlier sessions.
     * commit() writes synchronously, so the events are gone when this returns.
     */
    public void clearCache() {
        final Context context = Carnival.getInstance().getApplicationContext();
        final SharedPreferences appSharedPrefs = context.getSharedPreferences(
                Global.PREFS_KEY, Context.MODE_PRIVATE);
        synchronized (Session.class) {
            final Set<String> eventSet = new HashSet<>(appSharedPrefs.getStringSet(
                    KEY_CSV_EVENTS_SET, new HashSet<String>()));
            eventSet.removeAll(readEvents);
            appSharedPrefs.edit().putStringSet(KEY_CSV_EVENTS_SET, eventSet).commit();
        }
    }

    /**
     * Automatically formats and stores a session start event.
     */
    public void start() {
        SessionEvent sessionStartEvent = new SessionEvent(SessionEvent.EVENT_SESSION_START);
        sessionStartEvent.setNotificationId(notificationId);
        addEvent(sessionStartEvent);
    }

    /**
     * Automatically formats and stores a session end event.
     */
    public void end() {
        final Date sessionEndTime = new Date();
        final SessionEvent sessionEndEvent = new SessionEvent(SessionEvent.EVENT_SESSION_END);
        sessionEndEvent.setNotificationId(notificationId);
        // Duration in whole seconds, e.g. 90500 ms becomes 90.
        sessionEndEvent.setValue((sessionEndTime.getTime() - sessionStartTime.getTime()) / 1000);
        addEvent(sessionEndEvent);
    }

    /**
     * Encodes the stored events of this {@code Session} as JSON:
     *
     * {
     *   "session": {
     *      "events": [ ...session events... ],
     *      "custom_events": [ ...custom events... ]
     *   }
     * }
     *
     * @return the encoded session; empty if an event fails to encode.
     */
    public JSONObject toJson() {
        List<Event> events = getEvents();

        JSONObject session = new JSONObject();

        JSONObject eventHolder = new JSONObject();
        JSONArray sessionEvents = new JSONArray();
        JSONArray customEvents = new JSONArray();

        try {
            for (Event event : events) {
                if (event.getType() == EventType.TYPE_SESSION) {
                    sessionEvents.put(event.toJson());
                } else if (event.getType() == EventType.TYPE_CUSTOM) {
                    customEvents.put(event.toJson());
                }
            }
            // session holds eventHolder by reference, so the puts that follow still appear in the
            // result.
            session.put(JSON_SESSION, eventHolder);
            eventHolder.put(JSON_EVENTS, sessionEvents);
            eventHolder.put(JSON_CUSTOM_EVENTS, customEvents);
        } catch (JSONException e) {
        }
        return session;
    }

    @Override
    public String toString(){
        return this.toJson().toString();
    }

    public ArrayList<Event> getEvents() {

        final Context context = Carnival.getInstance().getApplicationContext();
        final SharedPreferences appSharedPrefs = context.getSharedPreferences(
                Global.PREFS_KEY, Context.MODE_PRIVATE);
        Set<String> eventSet = appSharedPrefs.getStringSet(KEY_CSV_EVENTS_SET, new HashSet<String>());
        readEvents = eventSet;

        return createEventsFromCsvSet(eventSet);
    }

    /**
     * Stores an event in the shared preferences.
     * @param event The event to store.
     */
    public void addEvent(SessionEvent event) {
        // The session needs to add their hash to the event.
        if (TextUtils.isEmpty(event.getSessionHash())) {
            event.setSessionHash(sessionHash);
        }
        saveEventCsv(event);
    }

    /**
     * Stores an event in the shared preferences.
     * @param event The event to store.
     */
    public void addEvent(CustomEvent event) {
        saveEventCsv(event);
    }

    // Synchronized with clearCache, so that neither write loses the other's change.
    private static synchronized void saveEventCsv(Event event) {
        final Context context = Carnival.getInstance().getApplicationContext();
        final SharedPreferences appSharedPrefs = context.getSharedPreferences(
                Global.PREFS_KEY, Context.MODE_PRIVATE);
        // Copy the stored set: the instance returned by getStringSet must not be modified.
        final Set<String> eventSet = new HashSet<>(appSharedPrefs.getStringSet(
                KEY_CSV_EVENTS_SET, new HashSet<String>()));

        // The store is a set, so an event whose CSV equals a stored one is kept only once.
        eventSet.add(event.toCsv());
        appSharedPrefs.edit().putStringSet(KEY_CSV_EVENTS_SET, eventSet)
                .apply();
    }

    /**
     * @param eventSet The Set<String> of csv strings fetched from the designated SharedPrefs.
     * @return a list of the decoded events.
     */
    private ArrayList<Event> createEventsFromCsvSet(
            Set<String> eventSet) {

        ArrayList<Event> events = new ArrayList<>();

        // The set has no order, so the returned events are not in the order they were added.
        for (String eventCsv : eventSet) {

            try {
                // The prefix decides the event type. Strings with neither prefix are skipped.
                if (eventCsv.startsWith("session")) {
                    events.add(SessionEvent.createEventFromCsv(eventCsv));

                } else if (eventCsv.startsWith("custom")) {
                    events.add(CustomEvent.createEventFromCsv(eventCsv));

                }
            } catch (ParseException e) {
                // Unparseable events are left out.
            }
        }
        return events;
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
}
