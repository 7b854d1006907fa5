package com.talretor.onyxcamera.ui.layout;

import android.graphics.Matrix;

/**
 * Like {@link CenteredLayout}, with the frame's centre at one third of the view's height.
 */
public class UpperThirdLayout extends CenteredLayout {

    @Override
    public Matrix transform(int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        Matrix matrix = super.transform(viewWidth, viewHeight, frameWidth, frameHeight);
        matrix.postTranslate(0, viewHeight / 3f - viewHeight / 2f);
        return matrix;
    }
}
