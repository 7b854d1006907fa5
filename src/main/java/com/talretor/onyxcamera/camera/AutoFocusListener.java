/*
 * Callback reporting whether an autofocus attempt ended in focus.
 */
package com.talretor.onyxcamera.camera;

public interface AutoFocusListener {

    void onAutoFocus(boolean onFocus);
}
