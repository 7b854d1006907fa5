package com.talretor.onyxcamera.detection;

import android.graphics.PointF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered detection listeners; the detector's thread reads them while the UI thread
 * registers more. Each detection goes to all of them.
 */
public class ListenerRegistry implements DetectionListener {

    private final List<DetectionListener> listeners = new CopyOnWriteArrayList<>();

    public void add(DetectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onFingerDetected(PointF tip) {
        for (DetectionListener listener : listeners) {
            listener.onFingerDetected(tip);
        }
    }
}
