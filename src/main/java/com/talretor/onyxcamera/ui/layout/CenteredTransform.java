package com.talretor.onyxcamera.ui.layout;

import android.graphics.Matrix;

/**
 * Maps frame pixels to view coordinates for the centred layout: the steps of
 * {@link UpperThirdTransform} without its final upward shift.
 */
public class CenteredTransform extends BaseTransform {

    private int rotation;

    public CenteredTransform(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public Matrix transform(int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        Matrix matrix = new UpperThirdTransform(rotation).transform(viewWidth, viewHeight, frameWidth, frameHeight);
        matrix.postTranslate(0, (float) viewHeight / 3.f);
        return matrix;
    }
}
