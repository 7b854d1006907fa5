// Stand-in for the maker's native fingerprint core, which no registry serves:
// finger detection, segmentation, contrast and quality measures done with plain
// OpenCV, and templates handed on to SourceAFIS. matToWsq does not make WSQ (no
// served Java package encodes it): it returns the image losslessly encoded as PNG.
package com.talretor.onyx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;

public class core {

    /**
     * Finds the finger as the largest Otsu blob of a BGR (or grey) preview image.
     * mode selects the detector in the real library (0 = default); ignored here.
     */
    public static Finger findFinger(Mat src, int mode) throws Exception {
        Mat grey = toGrey(src, Imgproc.COLOR_BGR2GRAY);
        MatOfPoint blob = largestBlob(grey);
        double imageArea = (double) grey.rows() * grey.cols();
        grey.release();
        if (blob == null) {
            throw new Exception("No finger found");
        }
        double area = Imgproc.contourArea(blob);
        // Tiny blobs are noise; a blob over ~90% of the frame means no contrast.
        if (area < 0.01 * imageArea || area > 0.9 * imageArea) {
            throw new Exception("No finger found");
        }
        return new Finger(blob, src.size());
    }

    /** Masks an RGB finger crop to its largest blob; all of it if there is none. */
    public static void segmentFinger(Mat src, Mat segmented, Mat mask) {
        Mat grey = toGrey(src, Imgproc.COLOR_RGB2GRAY);
        MatOfPoint blob = largestBlob(grey);
        grey.release();
        mask.create(src.rows(), src.cols(), CvType.CV_8UC1);
        if (blob == null) {
            mask.setTo(new Scalar(255));
        } else {
            mask.setTo(new Scalar(0));
            Imgproc.drawContours(mask, Collections.singletonList(blob), 0, new Scalar(255), Imgproc.FILLED);
        }
        segmented.create(src.rows(), src.cols(), src.type());
        segmented.setTo(Scalar.all(0));
        src.copyTo(segmented, mask);
    }

    /** Min-max stretches 8-bit grey to 0..255; returns the gain applied. */
    public static double preprocessFingerprint(Mat grey, Mat out) {
        Core.MinMaxLocResult mm = Core.minMaxLoc(grey);
        if (mm.maxVal <= mm.minVal) {
            grey.convertTo(out, CvType.CV_8U);
            return 1.0;
        }
        double gain = 255.0 / (mm.maxVal - mm.minVal);
        grey.convertTo(out, CvType.CV_8U, gain, -mm.minVal * gain);
        return gain;
    }

    /**
     * Scores ridge contrast as the standard deviation of the high-pass image
     * (grey minus its Gaussian blur, sigma 3), over the whole image.
     * Thresholds: sd >= 20 -> 1, >= 12 -> 2, >= 7 -> 3, >= 3 -> 4, else 5.
     */
    public static NfiqMetrics computeNfiq(Mat grey) {
        Mat g = toGrey(grey, Imgproc.COLOR_BGR2GRAY);
        Mat f = new Mat();
        Mat low = new Mat();
        g.convertTo(f, CvType.CV_32F);
        Imgproc.GaussianBlur(f, low, new Size(0, 0), 3);
        Core.subtract(f, low, f);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble sd = new MatOfDouble();
        Core.meanStdDev(f, mean, sd);
        double s = sd.toArray()[0];
        g.release();
        f.release();
        low.release();

        int score;
        if (s >= 20) {
            score = 1;
        } else if (s >= 12) {
            score = 2;
        } else if (s >= 7) {
            score = 3;
        } else if (s >= 3) {
            score = 4;
        } else {
            score = 5;
        }
        return new NfiqMetrics(score);
    }

    /** Not WSQ: the image encoded losslessly as PNG. */
    public static byte[] matToWsq(Mat m) {
        MatOfByte buf = new MatOfByte();
        if (!Imgcodecs.imencode(".png", m, buf)) {
            throw new IllegalArgumentException("Could not encode image");
        }
        return buf.toArray();
    }

    /** Binarises ridges and masks where local contrast is meaningful. */
    public static void enhanceFingerprint(Mat src, Mat enhanced, Mat mask) {
        Mat grey = toGrey(src, Imgproc.COLOR_BGR2GRAY);
        Imgproc.adaptiveThreshold(grey, enhanced, 255,
                Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 2);

        Size block = new Size(15, 15);
        Mat f = new Mat();
        Mat localMean = new Mat();
        grey.convertTo(f, CvType.CV_32F);
        Imgproc.blur(f, localMean, block);
        Core.absdiff(f, localMean, f);
        Imgproc.blur(f, f, block);
        Imgproc.threshold(f, f, 4, 255, Imgproc.THRESH_BINARY);
        f.convertTo(mask, CvType.CV_8U);
        Imgproc.dilate(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, block));
        grey.release();
        f.release();
        localMean.release();
    }

    public static com.talretor.onyx.FingerprintTemplate generateFingerprintTemplate(Mat grey) {
        return template(grey, null, false);
    }

    public static com.talretor.onyx.FingerprintTemplate generateFingerprintTemplate(Mat grey, Mat mask) {
        return template(grey, mask, false);
    }

    public static com.talretor.onyx.FingerprintTemplate generateIsoFingerprintTemplate(Mat grey) {
        return template(grey, null, true);
    }

    public static com.talretor.onyx.FingerprintTemplate generateIsoFingerprintTemplate(Mat grey, Mat mask) {
        return template(grey, mask, true);
    }

    /**
     * SourceAFIS template from 8-bit grey; pixels outside a given mask become
     * white background. iso selects ISO 19794-2:2005 over SourceAFIS's own format.
     */
    private static com.talretor.onyx.FingerprintTemplate template(Mat grey, Mat mask, boolean iso) {
        Mat work = toGrey(grey, Imgproc.COLOR_BGR2GRAY);
        if (mask != null && !mask.empty()) {
            Mat outside = new Mat();
            Core.compare(mask, new Scalar(0), outside, Core.CMP_EQ);
            work.setTo(new Scalar(255), outside);
            outside.release();
        }
        int w = work.cols();
        int h = work.rows();
        byte[] pixels = new byte[w * h];
        work.get(0, 0, pixels);
        work.release();

        com.machinezoo.sourceafis.FingerprintTemplate t =
                new com.machinezoo.sourceafis.FingerprintTemplate(new FingerprintImage(w, h, pixels));
        byte[] bytes = iso
                ? FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, t)
                : t.toByteArray();
        return new com.talretor.onyx.FingerprintTemplate(bytes);
    }

    /** A fresh continuous 8-bit single-channel copy; code converts 3-channel input. */
    private static Mat toGrey(Mat src, int code) {
        Mat grey = new Mat();
        if (src.channels() == 3) {
            Imgproc.cvtColor(src, grey, code);
        } else if (src.channels() == 4) {
            Imgproc.cvtColor(src, grey, code == Imgproc.COLOR_RGB2GRAY
                    ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGRA2GRAY);
        } else {
            src.copyTo(grey);
        }
        if (grey.depth() != CvType.CV_8U) {
            grey.convertTo(grey, CvType.CV_8U);
        }
        return grey;
    }

    /** Largest external contour of the blurred, Otsu-thresholded image, or null. */
    private static MatOfPoint largestBlob(Mat grey) {
        Mat bin = new Mat();
        Imgproc.GaussianBlur(grey, bin, new Size(5, 5), 0);
        Imgproc.threshold(bin, bin, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(bin, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        bin.release();
        hierarchy.release();
        MatOfPoint best = null;
        double bestArea = 0;
        for (MatOfPoint c : contours) {
            double a = Imgproc.contourArea(c);
            if (best == null || a > bestArea) {
                best = c;
                bestArea = a;
            }
        }
        return best;
    }
}
