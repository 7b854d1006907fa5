/*
 * Fragment that hosts the camera. The host must call setConfiguration and setReticle before the
 * fragment creates its view, because onCreateView reads both without checking for null.
 * onCreateView builds the preview view, lays the reticle over it and pushes the configuration, the
 * error callback and the session timeout into the preview's state. The camera opens, with
 * auto-capture on, in each onResume and is released in each onPause, so it is held only while the
 * fragment is resumed.
 */
package com.talretor.onyxcamera.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;

import org.opencv.android.OpenCVLoader;

/**
 * The library's entry: a fragment showing the camera preview with the host's reticle over it.
 * Hand it the configuration and the reticle before it is added.
 */
public class OnyxFragment extends Fragment {

    public interface CaptureAnimationCallback {
        void onCapturing(boolean capturing);
    }

    private OnyxConfiguration configuration;
    private BaseReticleView reticle;
    private CameraPreviewView cameraPreviewView;

    public void setConfiguration(OnyxConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setReticle(BaseReticleView reticle) {
        this.reticle = reticle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the OpenCV native library so that Mat and Imgproc calls work. The boolean result
        // is not checked.
        OpenCVLoader.initDebug();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraPreviewView = new CameraPreviewView(getActivity(), reticle, configuration.getLayoutPreference());
        // MATCH_PARENT makes the reticle cover the whole preview view.
        cameraPreviewView.addView(reticle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Configuration, error callback and timeout are applied here, before onResume opens the
        // camera.
        ConfigurablePreview preview = cameraPreviewView.getOnyxPreviewState();
        preview.applyConfiguration(configuration);
        preview.applyErrorCallback(configuration.getErrorCallback());
        preview.setSessionTimeout(configuration.getSessionTimeout());
        return cameraPreviewView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // true starts auto-capture as soon as the camera opens. The error callback is read again
        // on each resume.
        cameraPreviewView.openCamera(true, configuration.getErrorCallback());
    }

    @Override
    public void onPause() {
        // The camera is released before super.onPause so it is freed while the fragment is still
        // in its paused transition.
        cameraPreviewView.releaseCamera();
        super.onPause();
    }
}
