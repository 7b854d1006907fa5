/*
 * Links finger detection to capture. Each detected fingertip, while the controller's auto-capture
 * is on, switches auto-capture off and then runs focusAndCapture on the UI thread. A separate
 * timer on the main looper can end a session whose auto-capture is still on with a
 * FINGERPRINT_CAPTURE_FAILURE error.
 */
package com.talretor.onyxcamera.camera;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.detection.DetectionListener;
import com.talretor.onyxcamera.ui.CameraController;

/**
 * Turns a finger detection into a capture while auto-capture runs, and ends a session that
 * outlives its timeout.
 */
public class CameraSession implements DetectionListener {

    private final CameraController controller;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CameraSession(CameraController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public synchronized void onFingerDetected(PointF tip) {
        // Auto-capture is stopped before the capture is posted, so a detection that arrives before
        // the UI thread runs it finds auto-capture off and starts no second capture.
        if (controller.isAutoCapture()) {
            controller.stopAutoCapture();
            activity.runOnUiThread(controller::focusAndCapture);
        }
    }

    /**
     * @param ms milliseconds from now; 0 or less sets no timeout
     */
    public void setTimeout(long ms) {
        // Zero and negative values post nothing, so the session never times out.
        if (ms <= 0) {
            return;
        }
        // For example, setTimeout(5000) fires 5 s later on the main looper. If a detection has
        // already stopped auto-capture by then, the check fails and no error is reported.
        handler.postDelayed(() -> {
            if (controller.isAutoCapture()) {
                controller.stopAutoCapture();
                controller.reportError(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE,
                        activity.getString(R.string.session_timed_out), null);
            }
        }, ms);
    }
}
