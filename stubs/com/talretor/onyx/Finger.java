// Stand-in for the maker's native fingerprint core, which no registry serves:
// the finger blob found by core.findFinger, kept as its outer contour.
package com.talretor.onyx;

import java.util.Collections;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Finger {
    private final MatOfPoint contour;
    private final Size imageSize;

    Finger(MatOfPoint contour, Size imageSize) {
        this.contour = contour;
        this.imageSize = imageSize;
    }

    /** Topmost point of the blob (smallest y; x averaged over a flat top). */
    public Point tip() {
        Point[] pts = contour.toArray();
        double minY = Double.MAX_VALUE;
        for (Point p : pts) {
            minY = Math.min(minY, p.y);
        }
        double sumX = 0;
        int n = 0;
        for (Point p : pts) {
            if (p.y == minY) {
                sumX += p.x;
                n++;
            }
        }
        return new Point(sumX / n, minY);
    }

    public FillProperties getFillProperties(Rect box) {
        if (box.width <= 0 || box.height <= 0) {
            return new FillProperties();
        }
        double heightRatio = (double) Imgproc.boundingRect(contour).height / box.height;

        Mat mask = Mat.zeros(imageSize, CvType.CV_8UC1);
        Imgproc.drawContours(mask, Collections.singletonList(contour), 0, new Scalar(255), Imgproc.FILLED);
        Rect clipped = intersect(box, new Rect(0, 0, mask.cols(), mask.rows()));
        int inside = clipped.area() > 0 ? Core.countNonZero(mask.submat(clipped)) : 0;
        mask.release();
        return new FillProperties(heightRatio, inside / box.area());
    }

    private static Rect intersect(Rect a, Rect b) {
        int x1 = Math.max(a.x, b.x);
        int y1 = Math.max(a.y, b.y);
        int x2 = Math.min(a.x + a.width, b.x + b.width);
        int y2 = Math.min(a.y + a.height, b.y + b.height);
        return new Rect(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }
}
