package com.talretor.onyxcamera.detection;

import android.graphics.PointF;

public interface DetectionListener {

    /**
     * @param tip the fingertip in view coordinates
     */
    void onFingerDetected(PointF tip);
}
