package com.talretor.onyxcamera.ui;

import android.graphics.SurfaceTexture;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.reticles.Reticle;

/**
 * Drives the camera for a preview: opening, focusing, previewing, auto-capture and pictures.
 */
public interface CameraController {

    void reportError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception e);

    ConfigurablePreview getOnyxPreviewState();

    Reticle getReticle();

    void openCamera(boolean startAutoCaptureImmediately, OnyxConfiguration.ErrorCallback callback);

    void applyFocusMode();

    int getDisplayOrientation();

    /**
     * Shows the camera preview on the given surface, turned by orientation degrees.
     */
    void startPreview(SurfaceTexture surface, int widthPx, int heightPx, int orientation);

    void clearCaptureState();

    void updateFocusArea();

    void updateMeteringArea();

    boolean isVideoMode();

    void startAutoCapture();

    void stopAutoCapture();

    boolean isAutoCapture();

    void focusAndCapture();

    void takePicture();

    void releaseCamera();
}
