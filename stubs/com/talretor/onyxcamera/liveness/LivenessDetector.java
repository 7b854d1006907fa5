/*
 * Stand-in for the liveness model, which cannot be had here. It reports once, on the main
 * thread: -1.0 (failure) for a bitmap with no variation at all, else a confidence in [0, 1]
 * taken from the spread of the image's brightness.
 */
package com.talretor.onyxcamera.liveness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class LivenessDetector {

    public interface LivenessListener {
        void onLivenessScore(double score);
    }

    private final LivenessListener listener;

    public LivenessDetector(LivenessListener listener) {
        this.listener = listener;
    }

    public void detect(Context context, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        double sum = 0;
        double sumOfSquares = 0;
        boolean varies = false;
        for (int pixel : pixels) {
            varies |= pixel != pixels[0];
            double luma = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
            sum += luma;
            sumOfSquares += luma * luma;
        }
        double mean = sum / pixels.length;
        double deviation = Math.sqrt(Math.max(0, sumOfSquares / pixels.length - mean * mean));
        final double score = varies ? Math.min(1.0, deviation / 64.0) : -1.0;
        new Handler(Looper.getMainLooper()).post(() -> listener.onLivenessScore(score));
    }
}
