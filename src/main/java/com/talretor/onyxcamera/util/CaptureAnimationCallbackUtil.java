package com.talretor.onyxcamera.util;

import android.app.Activity;
import android.view.View;

import com.talretor.onyxcamera.ui.OnyxFragment;

public class CaptureAnimationCallbackUtil {

    private static final long FLASH_MS = 100;

    /**
     * The callback plays a shutter flash when capturing starts: the activity's content view
     * fades down and back up on the UI thread.
     */
    public OnyxFragment.CaptureAnimationCallback createCaptureAnimationCallback(final Activity activity) {
        return capturing -> {
            if (!capturing) {
                return;
            }
            activity.runOnUiThread(() -> {
                final View content = activity.findViewById(android.R.id.content);
                content.animate().alpha(0.2f).setDuration(FLASH_MS)
                        .withEndAction(() -> content.animate().alpha(1f).setDuration(FLASH_MS));
            });
        };
    }
}
