/*
 * A two-valued tag that carries no data or behaviour of its own.
 */
package com.belmenia.sdk;

/**
 * Decides whether a stored event travels in a session's "events" or "custom_events".
 */
enum EventType {
    TYPE_SESSION, TYPE_CUSTOM
}
