/*
 * Contract for SDK events that serialise to JSON and CSV and report their type.
 */
package com.belmenia.sdk;

import org.json.JSONObject;

interface Event {
    JSONObject toJson();
    String toCsv();
    EventType getType();

    @Override
    boolean equals(Object object);
}
