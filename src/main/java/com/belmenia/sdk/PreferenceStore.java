/*
 * Subclasses reach their stored state through getSharedPreferences, which opens the private
 * preferences file named by Global.PREFS_KEY on every call, using the context held by the Carnival
 * singleton.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * Base for state kept in the SDK's "CorePushPrefs" SharedPreferences file, reached through the
 * application context that startEngine stores.
 */
abstract class PreferenceStore {

    /**
     * Null until startEngine has run.
     */
    @Nullable
    protected Context getContext() {
        return Carnival.getInstance().getApplicationContext();
    }

    protected SharedPreferences getSharedPreferences() {
        // Before startEngine, getContext returns null, so this call throws NullPointerException.
        return getContext().getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
    }
}
