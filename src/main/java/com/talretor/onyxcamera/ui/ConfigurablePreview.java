package com.talretor.onyxcamera.ui;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.detection.DetectionListener;

/**
 * What a host sets on a preview before the camera opens.
 */
public interface ConfigurablePreview {

    void addListener(DetectionListener listener);

    /**
     * @param timeout milliseconds; 0 means no timeout
     */
    void setSessionTimeout(long timeout);

    void applyConfiguration(OnyxConfiguration configuration);

    void applyErrorCallback(OnyxConfiguration.ErrorCallback callback);
}
