/*
 * Runs a GCM token refresh whenever Instance ID reports that the token has changed.
 */
package com.belmenia.sdk;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Refreshes the GCM token when Instance ID reports a token refresh.
 */
public class GcmInstanceIdService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Runnable r = new RequestRunnable.RefreshGcmTokenRunnable(this);
        // Runs on the calling thread instead of being submitted to the executor queue.
        r.run();
    }
}
