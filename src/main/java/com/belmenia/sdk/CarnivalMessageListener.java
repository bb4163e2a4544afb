/*
 * Base type whose subclasses are registered by class through setMessageReceivedListener;
 * onMessageReceived gets the context, the extras and a possibly null Message.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class CarnivalMessageListener {
    public abstract boolean onMessageReceived(@NonNull Context context, @NonNull Bundle extras, @Nullable Message message);
}
