package com.talretor.onyxcamera.ui.focus;

import android.graphics.Rect;

import java.util.List;

/**
 * Areas of the picture to focus or meter on.
 */
public interface FocusArea {

    /** The camera driver's area coordinates (see Util.prepareMatrix). */
    Rect BOUNDS = new Rect(-1000, -1000, 1000, 1000);

    List getAreas();
}
