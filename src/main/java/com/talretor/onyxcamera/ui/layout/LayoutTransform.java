package com.talretor.onyxcamera.ui.layout;

import android.graphics.Matrix;

/**
 * Maps a camera frame onto a view.
 */
public interface LayoutTransform {

    Matrix transform(int viewWidth, int viewHeight, int frameWidth, int frameHeight);
}
