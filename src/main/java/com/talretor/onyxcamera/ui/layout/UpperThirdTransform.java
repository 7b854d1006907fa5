/*
 * Maps frame coordinates to the view in four steps. It pre-translates the frame, rotates it by the
 * display orientation, and scales with the frame axes swapped, so frame width spans the view
 * height. Last, it shifts everything up by a third of the view height.
 */
package com.talretor.onyxcamera.ui.layout;

import android.graphics.Matrix;

/**
 * {@link UpperThirdTransform} repositions the capture area to favor the
 * upper third of the preview.
 */
public class UpperThirdTransform extends BaseTransform {

    private int rotation;

    public UpperThirdTransform(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public Matrix transform(int viewWidth, int viewHeight, int frameWidth,
                            int frameHeight) {
        Matrix matrix = new Matrix();

        // Rotating about the origin sends the frame into negative x or y, so 270/-90 first shift
        // left by the frame width and 90/-270 shift up by the frame height. Any other angle gets
        // no pre-shift.
        switch(rotation) {
            case 270:
            case -90:
                matrix.postTranslate(-frameWidth, 0);
                break;
            case 90:
            case -270:
                matrix.postTranslate(0, - frameHeight);
                break;
        }
        matrix.postRotate(rotation);
        matrix.postScale((float) viewWidth / frameHeight, (float) viewHeight / frameWidth);
        // CameraPreview passes three times the texture height, so a 600-pixel-high texture gives
        // viewHeight 1800 and an upward shift of 600.
        matrix.postTranslate(0, - viewHeight / 3.f);
        return matrix;
    }
}
