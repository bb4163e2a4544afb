package com.belmenia.sdk;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum EventSource {
    /**
     * Integration for Google Analytics
     */
    SOURCE_GA("Google Analytics"),

    /**
     * Integration for Mixpanel
     */
    SOURCE_MIXPANEL("Mixpanel"),

    /**
     * Integration for Flurry
     */
    SOURCE_FLURRY("Flurry Analytics"),

    /**
     * Integration for Localytics
     */
    SOURCE_LOCALYTICS("Localytics"),

    /**
     * Integration for Taplytics
     */
    SOURCE_TAPLYTICS("Taplytics"),

    /**
     * Integration for Amplitude
     */
    SOURCE_AMPLITUDE("Amplitude"),

    /**
     * Integration for Adobe Analytics
     */
    SOURCE_ADOBE("Adobe Analytics"),

    /**
     * Integration for Custom event sources
     */
    SOURCE_CARNIVAL(null);

    /**
     * Display name for the integration; null only for SOURCE_CARNIVAL.
     */
    private String name;

    EventSource(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    protected String getName() {
        return name;
    }

    /**
     * Compares case-sensitively against the display names. A null name matches SOURCE_CARNIVAL,
     * because TextUtils.equals treats two nulls as equal, so null counts as valid.
     */
    protected static boolean isNameValid(String name) {
        for (EventSource source : values()) {
            if (TextUtils.equals(name, source.getName())) {
                return true;
            }
        }

        return false;
    }
}
