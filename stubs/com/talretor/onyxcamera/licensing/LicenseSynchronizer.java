/*
 * Stand-in for the licence server's client, which cannot be had here: every synchronization is
 * refused.
 */
package com.talretor.onyxcamera.licensing;

import android.content.Context;

public class LicenseSynchronizer {

    public interface LicenseListener {
        void onLicenseChecked(boolean success, String message);
    }

    private final LicenseListener listener;

    public LicenseSynchronizer(LicenseListener listener) {
        this.listener = listener;
    }

    public void synchronize(Context context, String licenseKey) {
        listener.onLicenseChecked(false, "The licence server is not available.");
    }
}
