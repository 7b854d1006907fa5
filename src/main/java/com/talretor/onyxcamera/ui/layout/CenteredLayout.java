package com.talretor.onyxcamera.ui.layout;

import android.graphics.Matrix;

/**
 * The on-screen matrix for TextureView.setTransform: the frame (its size already turned for
 * portrait) covers the view keeping its aspect ratio, centred.
 */
public class CenteredLayout extends BaseTransform {

    @Override
    public Matrix transform(int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        float scale = Math.max((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(frameWidth * scale / viewWidth, frameHeight * scale / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
