/*
 * Reads licence flags from a private SharedPreferences file and counts uses in the same file. Each
 * call opens the preferences again through the given Context, so the class itself holds no state.
 * Any flag that has never been written reads as false.
 */
package com.talretor.onyxcamera.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the licence state stored on the device and counts delivered captures in the same store.
 */
public class LicenseChecker {

    /**
     * Name of the preference file and the keys stored in it. These values have to match whatever
     * writes the licence state.
     */
    public static final String PREFERENCES = "onyx_license";
    public static final String ACTIVATED = "activated";
    public static final String TRIAL = "trial";
    public static final String OFFLINE = "offline";
    public static final String USE_COUNT = "use_count";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isActivated(Context context) {
        return preferences(context).getBoolean(ACTIVATED, false);
    }

    public boolean isTrial(Context context) {
        return preferences(context).getBoolean(TRIAL, false);
    }

    public boolean isOffline(Context context) {
        return preferences(context).getBoolean(OFFLINE, false);
    }

    public void recordUse(Context context) {
        SharedPreferences preferences = preferences(context);
        // Reads and then writes the count. A missing count starts at 0, so the first call stores
        // 1. apply commits to disk asynchronously.
        preferences.edit().putInt(USE_COUNT, preferences.getInt(USE_COUNT, 0) + 1).apply();
    }
}
