/*
 * Checks the matrices and camera areas produced by the layout, transform and focus classes by
 * mapping known points and comparing rectangles and weights. assertMaps maps a copy of the points
 * and compares within 0.01, so one input array serves several assertions.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.params.MeteringRectangle;

import com.talretor.onyxcamera.ui.focus.ScaledCenterArea;
import com.talretor.onyxcamera.ui.focus.ZonedMeteringArea;
import com.talretor.onyxcamera.ui.layout.CenteredLayout;
import com.talretor.onyxcamera.ui.layout.CenteredTransform;
import com.talretor.onyxcamera.ui.layout.UpperThirdLayout;
import com.talretor.onyxcamera.ui.layout.UpperThirdTransform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewGeometryTest {

    private static void assertMaps(Matrix matrix, float[] from, float... expected) {
        // Cloned because mapPoints writes in place and corners and framePoints are reused.
        float[] points = from.clone();
        matrix.mapPoints(points);
        assertArrayEquals(expected, points, 0.01f);
    }

    @Test
    public void layoutsCoverTheViewCentredOrInTheUpperThird() {
        // A 300x400 frame in a 400x800 view scales by 2: 600x800, wider than the view.
        float[] corners = {0, 0, 400, 800, 200, 400};
        assertMaps(new CenteredLayout().transform(400, 800, 300, 400), corners,
                -100, 0, 500, 800, 200, 400);
        // Same scale, with the 800-pixel content shifted up by 133.33, a sixth of the view height;
        // the centre moves from 400 to 266.67, a third of the way down the view.
        assertMaps(new UpperThirdLayout().transform(400, 800, 300, 400), corners,
                -100, -133.33f, 500, 666.67f, 200, 266.67f);
    }

    @Test
    public void detectorTransformsTurnFramePixelsIntoTheView() {
        // Turned a quarter: frame (x, y) lands on (frameHeight - y, x), scaled to the view.
        float[] framePoints = {0, 0, 1920, 1080, 100, 200};
        // Trace the third point: frame (100, 200) goes to (1080 - 200, 100) = (880, 100) at scale
        // 1, since the 1080x1920 view matches the turned frame.
        assertMaps(new CenteredTransform(90).transform(1080, 1920, 1920, 1080), framePoints,
                1080, 0, 0, 1920, 880, 100);
        // At 270 the turn goes the other way, (x, y) to (y, 1920 - x), and the 540x960 view halves
        // it: (100, 200) becomes (200, 1820), then (100, 910).
        assertMaps(new CenteredTransform(270).transform(540, 960, 1920, 1080), framePoints,
                0, 960, 540, 0, 100, 910);
        // The upper-third transform is the centred one shifted up by a third of its view height.
        assertMaps(new UpperThirdTransform(90).transform(1080, 5760, 1920, 1080), framePoints,
                1080, -1920, 0, 3840, 880, -1620);
    }

    @Test
    public void focusAreasHoldTheirRectanglesAndWeights() {
        List<Camera.Area> focus = new ScaledCenterArea(0.05).getAreas();
        assertEquals(1, focus.size());
        assertEquals(new Rect(-50, -50, 100, 100), focus.get(0).rect);
        assertEquals(500, focus.get(0).weight);

        // With 0.2 of a 1000x800 area, each corner zone is 200x160; the list is expected centre
        // first with weight 1000, then top-left, top-right, bottom-left and bottom-right at 250
        // each.
        List<MeteringRectangle> metering = new ZonedMeteringArea(0.2, 1000, 800).getAreas();
        Rect[] rects = {new Rect(400, 320, 700, 560), new Rect(0, 0, 200, 160),
                new Rect(800, 0, 1000, 160), new Rect(0, 640, 200, 800), new Rect(800, 640, 1000, 800)};
        assertEquals(rects.length, metering.size());
        for (int i = 0; i < rects.length; i++) {
            assertEquals(rects[i], metering.get(i).getRect());
            assertEquals(i == 0 ? 1000 : 250, metering.get(i).getMeteringWeight());
        }
    }
}
