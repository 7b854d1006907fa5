/*
 * Builds five camera2 metering rectangles over a width by height frame. The center zone has weight
 * 1000 and the four corner zones have weight 250, the camera2 weight range being 0 to 1000. Each
 * corner zone measures ratio times each dimension.
 */
package com.talretor.onyxcamera.ui.focus;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ZonedMeteringArea} builds metering regions: a heavily weighted
 * zone around the center and four lower-weighted zones toward the corners.
 *
 */
public class ZonedMeteringArea implements FocusArea {

    private Rect bounds;
    private double ratio;

    public ZonedMeteringArea(double ratio, int width, int height) {
        this.ratio = ratio;
        bounds = new Rect(0, 0, width, height);

    }

    /**
     * MeteringRectangle is a camera2 class, available from API 21.
     */
    @TargetApi(21)
    @Override
    public List<MeteringRectangle> getAreas() {
        List<MeteringRectangle> areas = new ArrayList<MeteringRectangle>();
        // Example: width 1000, height 800, ratio 0.2 gives left 400, top 320, right 700, bottom
        // 560. The zone reaches one ratio-width past the center on the right and bottom but half
        // of it on the left and top.
        Rect areaCanvas = new Rect(
                bounds.centerX()-(int)(bounds.width()*ratio)/2,
                bounds.centerY()-(int)(bounds.height()*ratio)/2,
                bounds.centerX()+(int)(bounds.width()*ratio),
                bounds.centerY()+(int)(bounds.height()*ratio)
        );
        areas.add(new MeteringRectangle(areaCanvas, 1000));
        // With the same numbers, the top-left corner zone is (0, 0, 200, 160).
        areaCanvas = new Rect(
                0,
                0,
                (int)(bounds.width()*ratio),
                (int)(bounds.height()*ratio)
        );
        areas.add(new MeteringRectangle(areaCanvas, 250));
        // This gives the top-right zone (800, 0, 1000, 160); the next two mirror the top pair
        // along the bottom edge.
        areaCanvas = new Rect(
                (int)(bounds.width()-bounds.width()*ratio),
                0,
                bounds.width(),
                (int)(bounds.height()*ratio)
        );
        areas.add(new MeteringRectangle(areaCanvas, 250));
        areaCanvas = new Rect(
                0,
                (int)(bounds.height()-bounds.height()*ratio),
                (int)(bounds.width()*ratio),
                bounds.height()
        );
        areas.add(new MeteringRectangle(areaCanvas, 250));
        areaCanvas = new Rect(
                (int)(bounds.width()-bounds.width()*ratio),
                (int)(bounds.height()-bounds.height()*ratio),
                bounds.width(),
                bounds.height()
        );
        areas.add(new MeteringRectangle(areaCanvas, 250));
        return areas;
    }
}
