/*
 * Mutable settings for one capture session, with defaults set in the field initialisers. Every
 * member outside the nested types is a plain getter or setter that stores or returns the field
 * unchanged, with no range or null checks. A host fills an instance before handing it on, and
 * readers take values when they need them. The nested ErrorCallback and SuccessCallback are where
 * a session's errors and results are delivered, and LayoutPreference picks where the preview frame
 * sits in the view.
 */
package com.talretor.onyxcamera.config;

import android.app.Activity;

import com.talretor.onyxcamera.ui.OnyxFragment;

import org.opencv.core.Size;

/**
 * Settings of one capture session: what the preview, the finger detector and the capture task
 * read, and where results and errors go.
 */
public class OnyxConfiguration {

    /**
     * Receives the errors of a session.
     */
    public interface ErrorCallback {
        /**
         * The kinds of error an OnyxError carries. CameraSession uses FINGERPRINT_CAPTURE_FAILURE
         * for a session that outlives its timeout.
         */
        enum Error {
            CAMERA_FAILURE,
            AUTOFOCUS_FAILURE,
            FINGERPRINT_TOO_LOW_QUALITY,
            FINGERPRINT_CAPTURE_FAILURE,
            LICENSING_FAILURE,
            LIVENESS_FAILURE
        }

        /**
         * Receives each reported error as one OnyxError holding its kind, its message and an
         * optional exception.
         */
        void onError(OnyxError error);
    }

    /**
     * Receives the result of a successful capture.
     */
    public interface SuccessCallback {
        void onOnyxSuccess(OnyxResult result);
    }

    /**
     * OnyxFragment reads this once, when it builds its preview view, so a change made afterwards
     * does not reach a view that already exists.
     */
    public enum LayoutPreference {
        UPPER_THIRD,
        CENTERED
    }

    /**
     * Defaults to 0. The value is stored as given, with no check against the modes a detector
     * accepts.
     */
    private int fingerDetectMode = 0;
    /**
     * Null until set. No default callback is created.
     */
    private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;
    /**
     * All the boolean switches start false, so a fresh configuration asks for no optional output.
     */
    private boolean useFlash = false;
    private boolean useOnyxLive = false;
    /**
     * Stored as given. It stays null until a host sets it.
     */
    private Activity activityForRunningConfiguredOnyx;
    private boolean returnFullFrameImage = false;
    /**
     * Defaults to 0.5. Any double is accepted, including zero and negative values.
     */
    private double fullFrameScaleFactor = 0.5;
    /** A 1920x1080 picture holds the 640x960 area that cropSize / cropFactor selects. */
    private double cropFactor = 0.8;
    /**
     * The getter returns this same Size object and does not copy it, so changing its width or
     * height through the getter changes the configuration.
     */
    private Size cropSize = new Size(512, 768);
    private boolean shouldSegment = false;
    private boolean returnRawImage = false;
    private boolean returnProcessedImage = false;
    private boolean returnWSQ = false;
    private boolean returnEnhancedImage = false;
    private boolean returnFingerprintTemplate = false;
    private boolean shouldConvertToISOTemplate = false;
    private boolean wholeFingerCrop = false;
    /**
     * Defaults to 0. The value is kept as a plain int, and nothing limits it to multiples of 90.
     */
    private int imageRotation = 0;
    /**
     * Null until set. No format is checked.
     */
    private String licenseKey;
    /**
     * Holds the SuccessCallback that receives an OnyxResult. It is null until set.
     */
    private SuccessCallback configuredOnyx;
    /**
     * OnyxFragment reads this both when it builds its view and again on each onResume. A callback
     * set before a resume therefore reaches openCamera.
     */
    private ErrorCallback errorCallback;
    /**
     * UPPER_THIRD is the default when a host sets nothing.
     */
    private LayoutPreference layoutPreference = LayoutPreference.UPPER_THIRD;
    /** Milliseconds; 0 means no timeout. */
    private long sessionTimeout = 0;

    public int getFingerDetectMode() {
        return fingerDetectMode;
    }

    public void setFingerDetectMode(int fingerDetectMode) {
        this.fingerDetectMode = fingerDetectMode;
    }

    public OnyxFragment.CaptureAnimationCallback getCaptureAnimationCallback() {
        return captureAnimationCallback;
    }

    public void setCaptureAnimationCallback(OnyxFragment.CaptureAnimationCallback captureAnimationCallback) {
        this.captureAnimationCallback = captureAnimationCallback;
    }

    public boolean isUseFlash() {
        return useFlash;
    }

    public void setUseFlash(boolean useFlash) {
        this.useFlash = useFlash;
    }

    public boolean isUseOnyxLive() {
        return useOnyxLive;
    }

    public void setUseOnyxLive(boolean useOnyxLive) {
        this.useOnyxLive = useOnyxLive;
    }

    public Activity getActivityForRunningConfiguredOnyx() {
        return activityForRunningConfiguredOnyx;
    }

    public void setActivityForRunningConfiguredOnyx(Activity activityForRunningConfiguredOnyx) {
        this.activityForRunningConfiguredOnyx = activityForRunningConfiguredOnyx;
    }

    public boolean isReturnFullFrameImage() {
        return returnFullFrameImage;
    }

    public void setReturnFullFrameImage(boolean returnFullFrameImage) {
        this.returnFullFrameImage = returnFullFrameImage;
    }

    public double getFullFrameScaleFactor() {
        return fullFrameScaleFactor;
    }

    public void setFullFrameScaleFactor(double fullFrameScaleFactor) {
        this.fullFrameScaleFactor = fullFrameScaleFactor;
    }

    public double getCropFactor() {
        return cropFactor;
    }

    public void setCropFactor(double cropFactor) {
        this.cropFactor = cropFactor;
    }

    public Size getCropSize() {
        return cropSize;
    }

    public void setCropSize(Size cropSize) {
        this.cropSize = cropSize;
    }

    public boolean isShouldSegment() {
        return shouldSegment;
    }

    public void setShouldSegment(boolean shouldSegment) {
        this.shouldSegment = shouldSegment;
    }

    public boolean isReturnRawImage() {
        return returnRawImage;
    }

    public void setReturnRawImage(boolean returnRawImage) {
        this.returnRawImage = returnRawImage;
    }

    public boolean isReturnProcessedImage() {
        return returnProcessedImage;
    }

    public void setReturnProcessedImage(boolean returnProcessedImage) {
        this.returnProcessedImage = returnProcessedImage;
    }

    public boolean isReturnWSQ() {
        return returnWSQ;
    }

    public void setReturnWSQ(boolean returnWSQ) {
        this.returnWSQ = returnWSQ;
    }

    public boolean isReturnEnhancedImage() {
        return returnEnhancedImage;
    }

    public void setReturnEnhancedImage(boolean returnEnhancedImage) {
        this.returnEnhancedImage = returnEnhancedImage;
    }

    public boolean isReturnFingerprintTemplate() {
        return returnFingerprintTemplate;
    }

    public void setReturnFingerprintTemplate(boolean returnFingerprintTemplate) {
        this.returnFingerprintTemplate = returnFingerprintTemplate;
    }

    public boolean isShouldConvertToISOTemplate() {
        return shouldConvertToISOTemplate;
    }

    public void setShouldConvertToISOTemplate(boolean shouldConvertToISOTemplate) {
        this.shouldConvertToISOTemplate = shouldConvertToISOTemplate;
    }

    public boolean isWholeFingerCrop() {
        return wholeFingerCrop;
    }

    public void setWholeFingerCrop(boolean wholeFingerCrop) {
        this.wholeFingerCrop = wholeFingerCrop;
    }

    public int getImageRotation() {
        return imageRotation;
    }

    public void setImageRotation(int imageRotation) {
        this.imageRotation = imageRotation;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public SuccessCallback getConfiguredOnyx() {
        return configuredOnyx;
    }

    public void setConfiguredOnyx(SuccessCallback configuredOnyx) {
        this.configuredOnyx = configuredOnyx;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public LayoutPreference getLayoutPreference() {
        return layoutPreference;
    }

    public void setLayoutPreference(LayoutPreference layoutPreference) {
        this.layoutPreference = layoutPreference;
    }

    /**
     * Read by OnyxFragment, which passes it to the preview's setSessionTimeout when its view is
     * created.
     */
    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
