/*
 * Contract for the guiding overlay. Besides drawing, it receives every fingertip detection as a
 * DetectionListener and each auto-capture state change.
 */
package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.talretor.onyxcamera.detection.DetectionListener;

/**
 * The overlay that guides the finger: its region, orientation and capture state.
 */
public interface Reticle extends DetectionListener {

    enum Orientation {
        LEFT,
        RIGHT
    }

    /**
     * DetectionTest expects FOCUSING then FOCUSED when focus succeeds. When focus fails it expects
     * FOCUSING, then AUTOFOCUS_FAILED, then IDLE within one second.
     */
    enum CaptureState {
        IDLE,
        FOCUSING,
        FOCUSED,
        AUTOFOCUS_FAILED
    }

    interface OnDrawCallback {
        void onDraw();
    }

    Orientation getOrientation();

    void setOrientation(Orientation orientation);

    RectF getActiveRegion();

    void setActiveRegion(RectF activeRegion);

    void setOnDrawCallback(OnDrawCallback onDrawCallback);

    void onAutoCaptureStateChanged(CaptureState state, Activity activity);

    void onDrawReticle(Canvas canvas);
}
