package com.belmenia.sdk;

class Global {
    // LOG TAG
    public static final String LOG_TAG = "Carnival";
    // API Version
    public static final String API_VERSION = "6";
    // Platform
    public static final String PLATFORM = "Android";
    // SDK Version
    public static final String SDK_VERSION = "3.0.0";
    // Preference Key defined by Carnival
    public static final String PREFS_KEY = "CorePushPrefs";

    // Intent filter action for Carnival push messages
    public static final String CARNIVAL_MESSAGE_RECEIVED = "com.belmenia.MessageIntent";
    // Intent for handling Carnival push messages
    public static final String CARNIVAL_DISPLAY_STREAM = "com.carnivalmobile.DISPLAY_STREAM";
    // Extra key for Carnival message string
    public static final String CARNIVAL_MESSAGE = "com.carnivalmobile.jsonMessage";

    // Private base URL for Carnival HTTP
    private static String BASE_URL = "https://devices.push-vendor.example";

    public static final String EXTRA_MESSAGE_URI = "EXTRA_MESSAGE_URI";

    /**
     * Push payload key whose string hash becomes the Android notification ID.
     */
    public static final String EXTRA_NOTIFICATION_ID = "_nid";

    // Debug logging switch
    public static final boolean DEBUG = false;

    /**
     * The engine stops only when the URL changes, ignoring letter case. A case-only change still
     * updates the string without a stop. Passing null stops the engine and stores null, and the
     * next URL counts as a change.
     */
    protected static void setBaseURL(String baseURL) {
        // Only stop the engine if newURL actually changes the value
        if (BASE_URL == null || !BASE_URL.equalsIgnoreCase(baseURL)) {
            Carnival.stopEngine();
        }
        BASE_URL = baseURL;
    }

    protected static String getBaseURL() {
        return BASE_URL;
    }
}
