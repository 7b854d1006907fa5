// Stand-in for OpenCV's Android-only Utils: copies pixels between 8-bit Mats and
// ARGB_8888 Bitmaps in Java (getPixels/setPixels) instead of through JNI.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Copies an 8-bit grey, RGB or RGBA Mat into a Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        int ch = mat.channels();
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            throw new IllegalArgumentException("Bitmap size " + bmp.getWidth() + "x" + bmp.getHeight()
                    + " does not match Mat size " + w + "x" + h);
        }
        if (mat.depth() != CvType.CV_8U || (ch != 1 && ch != 3 && ch != 4)) {
            throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(mat.type()));
        }
        Mat m = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[w * h * ch];
        m.get(0, 0, data);

        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int o = i * ch;
            int r = data[o] & 0xFF;
            int g = ch == 1 ? r : data[o + 1] & 0xFF;
            int b = ch == 1 ? r : data[o + 2] & 0xFF;
            int a = ch == 4 ? data[o + 3] & 0xFF : 0xFF;
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** Copies a Bitmap into mat as CV_8UC4 RGBA. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);

        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            data[i * 4] = (byte) (c >> 16);
            data[i * 4 + 1] = (byte) (c >> 8);
            data[i * 4 + 2] = (byte) c;
            data[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }
}
