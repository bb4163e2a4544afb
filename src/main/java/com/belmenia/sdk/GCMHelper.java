/*
 * Checks whether Google Play services is available for GCM, logging why it is not, and keeps the
 * GCM project id in a static field.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

class GCMHelper {

    /**
     * Static and null until setGcmProjectId is called; shared by every caller in the process.
     */
    private static String GcmProjectId;

    /**
     * Returns true only for SUCCESS; recoverable and unrecoverable errors are only logged
     * differently, and no dialog is shown.
     */
    public static boolean checkPlayServices(Context applicationContext) {
        int resultCode;
        resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d(Global.LOG_TAG, "Error registering for GCM, Will try again");
            } else {
                Log.d(Global.LOG_TAG, "This device does not support GCM.");
            }
            return false;
        } else {
            Log.d(Global.LOG_TAG, "This device supports GCM.");
            return true;
        }
    }

    public static String getGcmProjectId() {
        return GcmProjectId;
    }

    public static void setGcmProjectId(String gcmProjectId) {
        GcmProjectId = gcmProjectId;
    }
}
