package com.talretor.onyxcamera.ui.focus;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ScaledCenterArea} specifies a scalable zone of the preview around
 * its center, sized by <em>ratio</em> along both dimensions.
 *
 */
public class ScaledCenterArea implements FocusArea {

    private double ratio;

    public ScaledCenterArea(double ratio) {
        this.ratio = ratio;

    }

    /**
     * Returns a fresh list with one area of weight 500, on the Camera.Area weight scale of 1 to
     * 1000.
     */
    @Override
    public List<Camera.Area> getAreas() {
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        Rect areaCanvas = new Rect(
                BOUNDS.centerX()-(int)(BOUNDS.width()*ratio)/2,
                BOUNDS.centerY()-(int)(BOUNDS.height()*ratio)/2,
                BOUNDS.centerX()+(int)(BOUNDS.width()*ratio),
                BOUNDS.centerY()+(int)(BOUNDS.height()*ratio)
        );
        areas.add(new Camera.Area(areaCanvas, 500));
        return areas;
    }
}
