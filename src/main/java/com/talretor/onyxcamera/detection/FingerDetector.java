/*
 * Worker loop that finds a fingertip in camera preview frames. processFrame is called from the
 * camera's thread and puts the newest NV21 frame into a one-slot mailbox guarded by frameLock.
 * run, on its own thread, takes that frame, converts it to BGR, shrinks it and passes it to
 * core.findFinger. A tip that is found is scaled back to frame pixels, mapped through the given
 * matrix into view coordinates and handed to the listener registry. Because the slot holds only
 * one frame, slow detection drops frames instead of queueing them. stop ends the loop.
 */
package com.talretor.onyxcamera.detection;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.talretor.onyx.Finger;
import com.talretor.onyx.core;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Looks for a finger in preview frames on its own thread and reports the fingertip, in view
 * coordinates, to the listeners.
 */
public class FingerDetector implements Runnable {

    private final int frameHeight;
    private final int frameWidth;
    private final Matrix transform;
    private final int fingerDetectMode;

    /**
     * Guards pendingFrame and serves as the monitor that the worker waits on.
     */
    private final Object frameLock = new Object();
    /** The newest frame not yet processed; a newer one replaces it. */
    private byte[] pendingFrame;
    /**
     * volatile lets stop(), called on another thread, be seen by the loop without taking the lock.
     */
    private volatile boolean running = true;
    /**
     * Replaced whole by setListeners. Until then the empty default registry absorbs every
     * detection.
     */
    private ListenerRegistry listeners = new ListenerRegistry();

    public FingerDetector(int frameHeight, int frameWidth, Matrix transform, int fingerDetectMode) {
        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
        this.transform = transform;
        this.fingerDetectMode = fingerDetectMode;
    }

    public void setListeners(ListenerRegistry listeners) {
        this.listeners = listeners;
    }

    /**
     * Hands an NV21 frame to the worker without blocking the camera thread.
     */
    public void processFrame(byte[] nv21) {
        synchronized (frameLock) {
            // Overwrites any frame not yet taken, so only the newest one is processed.
            pendingFrame = nv21;
            frameLock.notifyAll();
        }
    }

    public void stop() {
        running = false;
        // Wakes a worker blocked in wait so it sees running set to false and leaves the loop.
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            byte[] frame;
            synchronized (frameLock) {
                // The condition is checked again after every wakeup, which covers spurious wakeups
                // and also a stop() that arrives while no frame is pending.
                while (running && pendingFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker just as stop() would.
                        return;
                    }
                }
                frame = pendingFrame;
                // Clearing the slot while still holding the lock means each frame is detected at
                // most once.
                pendingFrame = null;
            }
            // frame is null when stop() woke the worker before any frame arrived.
            if (frame != null) {
                detect(frame);
            }
        }
    }

    private void detect(byte[] nv21) {
        // An NV21 frame is a full Y plane followed by interleaved VU at quarter size, so it takes
        // height*3/2 rows. A 640x480 frame gives 720 rows of 640 bytes, which is 460800 bytes.
        Mat yuv = new Mat(frameHeight * 3 / 2, frameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat bgr = new Mat();
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21);
        // The same size FingerprintCaptureTask hands to findFinger.
        Size small = frameWidth < frameHeight ? new Size(240, 320) : new Size(320, 240);
        Imgproc.resize(bgr, bgr, small);
        Finger finger;
        try {
            finger = core.findFinger(bgr, fingerDetectMode);
        } catch (Exception noFinger) {
            return;
        } finally {
            yuv.release();
            bgr.release();
        }
        // The tip is scaled from the small image back to frame pixels. For example, a 640x480
        // frame is shrunk to 320x240, so a tip at (160,120) becomes (320,240).
        float[] tip = {
                (float) (finger.tip().x * frameWidth / small.width),
                (float) (finger.tip().y * frameHeight / small.height)
        };
        transform.mapPoints(tip);
        listeners.onFingerDetected(new PointF(tip[0], tip[1]));
    }
}
