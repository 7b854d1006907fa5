/*
 * Checks Util's rotation and crop helpers on small OpenCV matrices after loading OpenCV natively;
 * pixels flattens a single-channel Mat row by row so results compare as byte arrays.
 */
package com.talretor.onyxcamera.ui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    static {
        OpenCVLoader.initDebug();
    }

    private static byte[] pixels(Mat mat) {
        // total counts elements, which equals the byte count only for one-channel 8-bit Mats such
        // as the ones passed here.
        byte[] data = new byte[(int) mat.total()];
        mat.get(0, 0, data);
        return data;
    }

    @Test
    public void fastRotateTurnsClockwiseByBucket() {
        // 1 2 3
        // 4 5 6
        Mat src = new Mat(2, 3, CvType.CV_8UC1);
        src.put(0, 0, new byte[]{1, 2, 3, 4, 5, 6});

        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, pixels(Util.fastRotate(src, 90)));
        // 45 degrees gives the same result as 90.
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, pixels(Util.fastRotate(src, 45)));
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, pixels(Util.fastRotate(src, 180)));
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, pixels(Util.fastRotate(src, 270)));
        // 0 returns the input Mat itself rather than a copy, so changes to the result also change
        // src.
        assertSame(src, Util.fastRotate(src, 0));
    }

    @Test
    public void cropsKeepTheCentreAtTheirScale() {
        Mat src = new Mat(1500, 2000, CvType.CV_8UC3);
        // Size is width by height; the result is expected to be exactly the requested 500x400 even
        // though the source is scaled by 0.5.
        assertEquals(new Size(500, 400), Util.resizeAndCrop(src, new Size(500, 400), 0.5).size());

        Mat picture = new Mat(1080, 1920, CvType.CV_8UC3);
        // The whole-finger crop of a 1920x1080 picture is expected to be 768 wide and 250 high.
        assertEquals(new Size(768, 250), Util.wholeFingerCrop(picture).size());
    }
}
