/*
 * Value object for capture quality. The full constructor sets every figure at once. The no-arg
 * constructor leaves both objects null and the three doubles at 0.0. livenessConfidence is the
 * only figure with a setter, so it is the only one that can change after construction.
 */
package com.talretor.onyxcamera.ui;

import com.talretor.onyx.FillProperties;
import com.talretor.onyx.NfiqMetrics;

/**
 * Quality figures measured while a fingerprint was captured.
 */
public class CaptureMetrics {

    private NfiqMetrics nfiqMetrics;
    private double slope;
    private FillProperties fillProperties;
    private double distanceToCenter;
    private double livenessConfidence;

    public CaptureMetrics() {
    }

    /**
     * The arguments are stored by reference. nfiqMetrics and fillProperties may be null, since
     * nothing here checks them.
     */
    public CaptureMetrics(NfiqMetrics nfiqMetrics, double slope, FillProperties fillProperties,
                          double distanceToCenter, double livenessConfidence) {
        this.nfiqMetrics = nfiqMetrics;
        this.slope = slope;
        this.fillProperties = fillProperties;
        this.distanceToCenter = distanceToCenter;
        this.livenessConfidence = livenessConfidence;
    }

    public NfiqMetrics getNfiqMetrics() {
        return nfiqMetrics;
    }

    public double getSlope() {
        return slope;
    }

    public FillProperties getFillProperties() {
        return fillProperties;
    }

    /** Distance from the picture's centre to the fingertip, in pixels of the 320x240 frame. */
    public double getDistanceToCenter() {
        return distanceToCenter;
    }

    public double getLivenessConfidence() {
        return livenessConfidence;
    }

    /**
     * Lets the liveness score be filled in after the other figures were fixed by the constructor.
     */
    public void setLivenessConfidence(double livenessConfidence) {
        this.livenessConfidence = livenessConfidence;
    }
}
