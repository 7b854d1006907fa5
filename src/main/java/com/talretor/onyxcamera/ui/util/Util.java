package com.talretor.onyxcamera.ui.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.talretor.onyx.NfiqMetrics;
import com.talretor.onyx.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

@Keep
public class Util {
    /**
     * Pixel count target. For example, 2592x1944 gives 5,038,848, which is 38,848 away from it.
     */
    public static final int TARGET_PIXEL_AREA = 5000000;
    private final static String TAG = Util.class.getSimpleName();

    /**
     * These are the flip codes taken by Core.flip: 0 flips around the x-axis, 1 around the y-axis,
     * and -1 around both.
     */
    private final static int FLIP_VERTICAL = 0;
    private final static int FLIP_HORIZONTAL = 1;
    private final static int FLIP_BOTH = -1;


    /**
     * Display.getSize may exclude system decorations such as the navigation bar.
     */
    public static android.graphics.Point getDefaultDisplaySize(
            Activity activity
    ) {
        android.graphics.Point size = new android.graphics.Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size;
    }


    /**
     * Rotates the image represented by <code>src</code> by <code>rotation</code>
     * degrees.
     *
     * @param rotation number of degrees, to rotate clockwise, the image represented by
     *                 <code>src</code>
     */
    public static Mat fastRotate(Mat src, int rotation) {
        // Angles are bucketed: (0,90] acts as 90, (90,180] as 180, and (180,270] as 270. Any other
        // value, including 0, negatives and anything above 270, returns src itself rather than a
        // copy.
        Mat dst;
        if (rotation > 0 && rotation <= 90) {
            dst = src.t();
            Core.flip(dst, dst, FLIP_HORIZONTAL);
        } else if (rotation > 90 && rotation <= 180) {
            dst = new Mat();
            Core.flip(src, dst, FLIP_BOTH);
        } else if (rotation > 180 && rotation <= 270) {
            dst = src.t();
            Core.flip(dst, dst, FLIP_VERTICAL);
        } else {
            dst = src;
        }
        return dst;
    }

    /**
     * Allocates a new Mat and converts a {@link Bitmap} image to fingerprint
     * quality information.
     *
     * @param bmp The fingerprint image
     */
    public static NfiqMetrics computeNfiq(Bitmap bmp) {

        Mat mat = new Mat();
        Utils.bitmapToMat(bmp, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        NfiqMetrics metrics = core.computeNfiq(mat);
        // The native Mat is released here. Only the metrics outlive this call.
        mat.release();
        return metrics;
    }


    public static Mat jpegByteArrayToMat(byte[] data) {
        // The JPEG bytes are wrapped in a 1xN 8-bit Mat for imdecode. imdecode returns a 3-channel
        // BGR image, or an empty Mat when the bytes cannot be decoded.
        Mat rawImage = new Mat(1, data.length, CvType.CV_8U);
        rawImage.put(0, 0, data);

        Mat decodedImage = Imgcodecs.imdecode(rawImage, Imgcodecs.IMREAD_COLOR);
        rawImage.release();
        return decodedImage;
    }

    /**
     * Resizes and crops the image represented by <code>src</code> such that
     * the resulting image has dimensions of <code>Size</code> at a scaling
     * factor of <code>scaleFactor</code>.
     *
     * @param src         The Mat to be resized and cropped.
     * @param size        The total cropped area.
     * @param scaleFactor How much to scale the total cropped image.
     * @return The cropped and scaled image.
     */
    public static Mat resizeAndCrop(Mat src, Size size, double scaleFactor) {
        // Example: a 2000x1500 src with size 500x400 and scaleFactor 0.5 gives inverse 2. The crop
        // is then 1000x800 at (500, 350), and resizing it by 0.5 yields 500x400. The crop must lie
        // inside src.
        double inverseScale = 1d / scaleFactor;

        Point center = new Point(src.cols() / 2d, src.rows() / 2d);
        int x = (int) (center.x - (size.width / 2d) * inverseScale);
        int y = (int) (center.y - (size.height / 2d) * inverseScale);
        int width = (int) (size.width * inverseScale);
        int height = (int) (inverseScale * size.height);

        Rect cropRect = new Rect(x, y, width, height);

        Mat scaledImage = new Mat(src, cropRect);


        Imgproc.resize(scaledImage, scaledImage, new Size(), scaleFactor, scaleFactor, Imgproc.INTER_CUBIC);

        // The output is converted from OpenCV's BGR order to RGB.
        Imgproc.cvtColor(scaledImage, scaledImage, Imgproc.COLOR_BGR2RGB);
        return scaledImage;
    }

    /**
     * Keeps a full-width band of 625 rows starting 275 rows above the vertical center, then scales
     * it by 0.4 to 250 rows. For 1080 rows the band is rows 265 to 889.
     */
    public static Mat wholeFingerCrop(Mat src) {
        Point center = new Point(src.cols() / 2d, src.rows() / 2d);
        int top = (int) (center.y - 275);
        Rect band = new Rect(0, top, src.cols(), 625);
        Mat mat = new Mat(src, band);
        Imgproc.resize(mat, mat, new Size(), .4, .4, Imgproc.INTER_LINEAR);
        return mat;
    }

    /**
     * Manually parse the EXIF marker looking for an orientation tag.
     */
    public static int getOrientation(byte[] jpeg) {
        // Null input, a parse failure and a missing tag all return 0, the same value as upright.
        if (jpeg == null) { return 0; }

        int offset = 0;
        int length = 0;

        // Walks JPEG markers, each of which starts with 0xFF. The offset + 3 bound keeps the
        // two-byte length readable, and the walk stops at the first byte that is not 0xFF.
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e(TAG, "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8 && pack(jpeg, offset + 2, 4, false) == 0x45786966 && pack(jpeg, offset + 6, 2, false) == 0) {
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Anything beyond the 8-byte TIFF header is needed before entries can be read.
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            // The TIFF magic is "II*\0" for little-endian and "MM\0*" for big-endian.
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e(TAG, "Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e(TAG, "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;
            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);

            // Each IFD entry is 12 bytes: tag 2, type 2, count 4 and value 4. The orientation
            // value is read as a SHORT at offset + 8.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    // Type and count of the entry are not checked.
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    // Only the unmirrored EXIF orientations map to a rotation. The mirrored values
                    // 2, 4, 5 and 7 fall through to 0.
                    switch (orientation) {
                        case 1:
                            return 0;

                        case 3:
                            return 180;

                        case 6:
                            return 90;

                        case 8:
                            return 270;
                    }
                    Log.i(TAG, "Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        Log.i(TAG,"Orientation not found");
        return 0;


    }
    /**
     * Reads <code>length</code> bytes at <code>offset</code> as an unsigned
     * big- or little-endian integer.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        // Bounds are not checked here; callers must keep offset + length within the array. Reading
        // 4 bytes can set the sign bit and give a negative int. For example, bytes 12 34 read
        // 0x1234 big-endian and 0x3412 little-endian.
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
    /**
     * Retrieves the image {@link Camera.Size} whose pixel area is closest to
     * <code>targetArea</code>.
     */
    public static Camera.Size getOptimalPictureSize(final List<Camera.Size> sizes, final int targetArea) {
        // Collections.min throws NoSuchElementException on an empty list. Areas are compared as
        // absolute distance from targetArea.
        return Collections.min(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return compareSizes(lhs, rhs);
            }

            public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
                int lhsArea = lhs.width * lhs.height;
                int rhsArea = rhs.width * rhs.height;
                if (Math.abs(lhsArea - targetArea) < Math.abs(rhsArea - targetArea)) {
                    return -1;
                } else if (Math.abs(lhsArea - targetArea) > Math.abs(rhsArea - targetArea)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Prefer aspect ratio, but try to maintain preview size as close to window
     * size as possible.
     *
     * @param sizes            The camera supported sizes
     * @param targetRatio      The target aspect ratio
     */
    public static Camera.Size getOptimalPreviewSize(
            final Activity activity,
            List<Camera.Size> sizes,
            double targetRatio
    ) {
        // A null list returns null, and an empty list also returns null because neither loop
        // assigns a size.
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // 1920/1080 (1.7778) and 1280/720 both pass for a 16:9 target, but 800/480 (1.667) does
        // not. Size heights are compared with the shorter display side.
        double ASPECT_TOLERANCE = 0.001;


        android.graphics.Point point = Util.getDefaultDisplaySize(activity);

        int targetHeight = Math.min(point.x, point.y);

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            Log.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Rounds each edge of <code>r</code> into <code>dst</code>.
     */
    public static void rectFToRect(RectF r, android.graphics.Rect dst) {
        dst.left = Math.round(r.left);
        dst.top = Math.round(r.top);
        dst.right = Math.round(r.right);
        dst.bottom = Math.round(r.bottom);
    }


    /**
     * @param displayRotation display rotation in degrees
     * @param cameraId
     * @return The the display rotation with respect to the camera so as to determine
     * what aspect ratio and rotation the camera should use.
     */
    public static int getDisplayOrientation(
            int displayRotation,
            int cameraId
    ) {
        Camera.CameraInfo info
                = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The front camera is mirrored, so its angle is reversed. Front 270 with display 90 gives
        // 0; back 90 with display 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + displayRotation) % 360)) % 360;
        } else {  // back-facing
            return (info.orientation - displayRotation + 360) % 360;
        }
    }

    /**
     * @return The rotation of the default display, in degrees.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any rotation value not listed above returns 0.
        return 0;
    }

    /**
     * @param cameraId
     * @return The clockwise rotation angle relative to the orientation of the
     * camera, in degrees.
     */
    public static int getCameraOrientation(int cameraId) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /**
     * Generate a {@link Matrix} that maps camera driver coordinates to view
     * coordinates.
     * @param matrix
     * @param mirror (bool) indicates whether front facing camera or not
     * @param orientation rotation of camera
     * @param viewWidth
     * @param viewHeight
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror,
                                     int orientation,
                                     int viewWidth,
                                     int viewHeight) {
        // Need mirror for front camera.
        matrix.setScale(mirror ? -1 : 1, 1);
        // Rotation comes after mirroring, so a front-camera frame is flipped in driver space
        // before it turns.
        matrix.postRotate(orientation);
        // Camera driver coordinates range from (-1000, 1000).
        // UI coordinates range from (0, width-1) and (0, height-1).
        matrix.postScale(viewWidth / 2000.f, viewHeight / 2000.f);
        // Example for a 1000x2000 view with no mirror and orientation 0: driver point
        // (-1000,-1000) scales to (-500,-1000) and then shifts to (0,0). Driver point (1000,1000)
        // lands on (1000,2000).
        matrix.postTranslate(viewWidth / 2.f, viewHeight / 2.f);
    }


    /**
     * Rotates about the rect's center and returns the axis-aligned bounds. (0,0,100,50) rotated 90
     * degrees becomes (25,-25,75,75); other angles enlarge the rect.
     */
    public static RectF rotateReticleRect(RectF reticleRect, float angle){

        RectF reticleRectRot = new RectF();
        Matrix matrix = new Matrix();
        float centerX = (reticleRect.left+reticleRect.right)/2;
        float centerY = (reticleRect.top+reticleRect.bottom)/2;
        matrix.setRotate(angle,centerX,centerY);
        matrix.mapRect(reticleRectRot,reticleRect);
        return reticleRectRot;

    }

    /**
     * Width and height are rounded independently of the edges, so x + w can differ by one from the
     * rounded right edge.
     */
    public static org.opencv.core.Rect rectFToCvRect(RectF reticleRect){
        int x = Math.round(reticleRect.left);
        int y = Math.round(reticleRect.top);
        int w = Math.round(reticleRect.width());
        int h = Math.round(reticleRect.height());
        return new org.opencv.core.Rect(x,y,w,h);


    }

    /**
     * Expects min <= max. If min > max, a value above max still returns max.
     */
    public static int clamp(int x,int min,int max){

        if(x > max)return max;
        else if(x < min)return min;
        else return x;

    }

}
