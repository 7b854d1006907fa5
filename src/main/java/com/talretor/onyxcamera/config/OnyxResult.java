/*
 * Mutable holder for the outputs of a capture. Every field starts null and is set through its own
 * setter. Any output that no setter filled stays null, so a reader must check each field before
 * using it. The getters return the stored objects themselves, so a Bitmap or the wsqData array
 * changed by a caller also changes what this result holds.
 */
package com.talretor.onyxcamera.config;

import android.graphics.Bitmap;

import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyxcamera.ui.CaptureMetrics;

/**
 * The outputs of a successful capture; an output that was not asked for stays null.
 */
public class OnyxResult {

    private Bitmap rawFingerprintImage;
    private Bitmap processedFingerprintImage;
    private Bitmap enhancedFingerprintImage;
    private Bitmap fullFrameImage;
    /**
     * Stored by reference, not copied. Modifying the array after setWsqData changes the result
     * too.
     */
    private byte[] wsqData;
    private FingerprintTemplate fingerprintTemplate;
    /**
     * Quality figures for the capture, held as the CaptureMetrics object that was passed in.
     */
    private CaptureMetrics metrics;

    public Bitmap getRawFingerprintImage() {
        return rawFingerprintImage;
    }

    public void setRawFingerprintImage(Bitmap rawFingerprintImage) {
        this.rawFingerprintImage = rawFingerprintImage;
    }

    public Bitmap getProcessedFingerprintImage() {
        return processedFingerprintImage;
    }

    public void setProcessedFingerprintImage(Bitmap processedFingerprintImage) {
        this.processedFingerprintImage = processedFingerprintImage;
    }

    public Bitmap getEnhancedFingerprintImage() {
        return enhancedFingerprintImage;
    }

    public void setEnhancedFingerprintImage(Bitmap enhancedFingerprintImage) {
        this.enhancedFingerprintImage = enhancedFingerprintImage;
    }

    public Bitmap getFullFrameImage() {
        return fullFrameImage;
    }

    public void setFullFrameImage(Bitmap fullFrameImage) {
        this.fullFrameImage = fullFrameImage;
    }

    public byte[] getWsqData() {
        return wsqData;
    }

    public void setWsqData(byte[] wsqData) {
        this.wsqData = wsqData;
    }

    public FingerprintTemplate getFingerprintTemplate() {
        return fingerprintTemplate;
    }

    public void setFingerprintTemplate(FingerprintTemplate fingerprintTemplate) {
        this.fingerprintTemplate = fingerprintTemplate;
    }

    public CaptureMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(CaptureMetrics metrics) {
        this.metrics = metrics;
    }
}
