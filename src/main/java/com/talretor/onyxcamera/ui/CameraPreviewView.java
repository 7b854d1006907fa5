/*
 * Shows a live camera preview in a full-size TextureView using android.hardware.Camera, and drives
 * a focus-then-capture cycle. The constructor wires a CameraPreview state object to the reticle,
 * the texture view and the session listener, then picks a back camera without opening it.
 * openCamera opens the device and sets flash, then setCamera applies the picture size before the
 * preview size, because the preview aspect ratio comes from the chosen picture size. Preview
 * frames go to the state's finger detector. focusAndCapture runs autofocus, takes one picture
 * guarded by focusLocked, hands the JPEG bytes to a FingerprintCaptureTask and restarts the
 * preview. releaseCamera frees the device and nulls camera, so methods that check camera for null
 * then do nothing.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.camera.AutoFocusListener;
import com.talretor.onyxcamera.camera.CameraSession;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.ui.focus.FocusArea;
import com.talretor.onyxcamera.ui.focus.ScaledCenterArea;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;
import com.talretor.onyxcamera.ui.reticles.Reticle;
import com.talretor.onyxcamera.ui.util.Util;

import java.io.IOException;
import java.util.List;

class CameraPreviewView extends FrameLayout implements CameraController {
    private final static String TAG = CameraPreviewView.class.getSimpleName();

    /**
     * Set by applyPictureSize and read by applyPreviewSize for its aspect ratio, so
     * applyPictureSize must run first.
     */
    private Camera.Size pictureSize;
    private Camera camera;
    /**
     * Index passed to Camera.open and to the display orientation computation; it stays 0 when no
     * back camera is found.
     */
    private int cameraId;

    private boolean captureInProgress = false;
    /**
     * Runs at the shutter moment of takePicture and signals the configured animation callback, if
     * any, with true.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (previewState.getConfiguration().getCaptureAnimationCallback() != null) {
                previewState.getConfiguration().getCaptureAnimationCallback().onCapturing(true);
            }
        }
    };

    /**
     * Registered as the JPEG callback in takePicture. Each picture gets a fresh task configured
     * with the current configuration and error callback.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            FingerprintCaptureTask fingerprintCaptureTask = new FingerprintCaptureTask(getContext());
            fingerprintCaptureTask.configure(previewState.getConfiguration());
            fingerprintCaptureTask.setErrorCallback(previewState.getErrorCallback());
            fingerprintCaptureTask.execute(data);
            // takePicture stops the camera preview, so it must be restarted here. The focus mode
            // is reapplied first so the next round focuses the same way, and the focus lock is
            // lifted so that round can take its own picture.
            resumePreview();
        }

        // If releaseCamera ran before the picture arrived, camera is null and nothing restarts.
        // prepareCamera runs only after the preview is running again.
        private void resumePreview() {
            if (camera != null) {
                focusLocked = false;
                applyFocusMode();
                camera.startPreview();
                previewState.prepareCamera();
            }
        }
    };
    /**
     * Registered in setCamera and cleared in releaseCamera. Each frame arrives in the NV21 format
     * set by applyPreviewSize and is dropped when no finger detector is set.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (previewState.getFingerDetector() != null) {
                previewState.getFingerDetector().processFrame(data);
            }
        }
    };

    /**
     * Set when a successful autofocus triggers a capture and cleared only in resumePreview, once
     * that picture has been handled.
     */
    private boolean focusLocked = false;

    private Activity activity;

    private CameraPreview previewState;

    /**
     * The reticle is added both as a state listener and as the drawn reticle. The session is
     * appended to the same listener list. The camera is chosen here but opened only by openCamera.
     */
    CameraPreviewView(Activity activity, BaseReticleView reticle, OnyxConfiguration.LayoutPreference layoutPreference) {
        super(activity);
        this.activity = activity;
        this.previewState = new CameraPreview(this, this.activity);
        this.previewState.addListener(reticle);
        this.previewState.setReticle(reticle);
        this.previewState.setTextureView(new TextureView(this.activity));
        this.previewState.setLayoutPreference(layoutPreference);

        CameraSession cameraSession = this.previewState.getSession();
        this.previewState.getListeners().add(cameraSession);
        this.previewState.getTextureView().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(this.previewState.getTextureView());
        selectBackCamera();
    }

    /**
     * Report error to client code
     *
     * @param error   Error code
     * @param message Message to include to exception
     */
    @Override
    public synchronized void reportError(OnyxConfiguration.ErrorCallback.Error error, String message, Exception e) {
        // Errors are silently dropped when no error callback is configured.
        if (previewState.getErrorCallback() != null) {
            previewState.getErrorCallback().onError(new OnyxError(error, message, e));
        }
    }


    /**
     * Picks the first back-facing camera, usually the main one; if none faces back, cameraId
     * keeps its default of 0.
     */
    private void selectBackCamera() {
        int numCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing index. For example, cameras {0: front, 1: back, 2: back}
        // give cameraId 1.
        for (int i = 0; i < numCameras; ++i) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                setCameraId(String.valueOf(i));
                break;
            }
        }
    }

    @Override
    public CameraPreview getOnyxPreviewState() {
        return this.previewState;
    }

    /**
     * Takes a string and parses it, so a non-numeric id throws NumberFormatException. The new id
     * takes effect on the next openCamera.
     */
    public void setCameraId(String cameraId) {
        this.cameraId = Integer.valueOf(cameraId);
    }

    /**
     * @return Reticle of the preview state
     */
    @Override
    public Reticle getReticle() {
        return previewState.getReticle();
    }

    /**
     * Open camera and prepare it for use
     */
    @Override
    public void openCamera(boolean startAutoCaptureImmediately, OnyxConfiguration.ErrorCallback callback) {
        // Failures at any step go to the callback argument, not the state's error callback, and
        // are lost if that argument is null. Flash is torch when the configuration asks for it,
        // otherwise off, with setFlashMode handling unsupported modes.
        try {
            camera = Camera.open(cameraId);
            setFlashMode(previewState.getConfiguration().isUseFlash() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            setCamera(camera);
            if (startAutoCaptureImmediately) {
                startAutoCapture();
            }
        } catch (Exception ex) {
            if (callback != null) {
                callback.onError(new OnyxError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_open_camera), ex));
            }
        }
    }

    /**
     * Set capture camera instance, configure it and start the preview
     *
     * @param newCamera Camera instance
     */
    private void setCamera(Camera newCamera) {
        // If the texture already has a surface, the preview starts at once with the current
        // display orientation. Otherwise the state becomes the texture's listener and starting the
        // preview is left to it.
        camera = newCamera;
        if (camera != null) {
            camera.setErrorCallback(previewState.getCameraErrorCallback());
            camera.setPreviewCallback(previewCallback);
            applyPictureSize();
            applyPreviewSize();
            if (previewState.getTextureView().isAvailable()) {
                startPreview(previewState.getTextureView().getSurfaceTexture(), 0, 0, getDisplayOrientation());
            } else {
                previewState.getTextureView().setSurfaceTextureListener(previewState);
            }
        }
    }

    /**
     * Choose best focus mode from given supported focus modes
     *
     */
    @Override
    public void applyFocusMode() {
        // Focus mode and exposure tweaks are written in a single setParameters call. With camera
        // null the resulting exception is caught and reported as CAMERA_FAILURE.
        try {
            Camera.Parameters params = camera.getParameters();
            String focusMode = chooseFocusMode(params.getSupportedFocusModes());
            params.setFocusMode(focusMode);
            params = adjustExposure(params);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_set_camera_mode_parameters), e);
        }
    }

    /**
     * Choose the preview size that fits the aspect ratio of the picture size.
     */
    private void applyPreviewSize() {
        try {
            Camera.Parameters params = camera.getParameters();

            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            // Uses the picture's aspect ratio, for example 4000x3000 gives 1.333, so the on-screen
            // preview matches the framing of the captured picture. The chosen size is also stored
            // in the state.
            Camera.Size previewSize = Util.getOptimalPreviewSize(activity, previewSizes, (double) pictureSize.width / pictureSize.height);
            previewState.setPreviewWidth(previewSize.width);
            previewState.setPreviewHeight(previewSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);

            // Preview frames reach the finger detector in this NV21 layout.
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, "Failed to set preview settings", e);
        }
    }

    /**
     * Picture size is chosen from the supported picture sizes by Util.getOptimalPictureSize.
     */
    private void applyPictureSize() {
        try {
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            pictureSize = Util.getOptimalPictureSize(sizes, Util.TARGET_PIXEL_AREA);
            params.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_set_picture_size), e);
        }
    }

    /**
     * Apply camera exposure control
     *
     * @param params Used to set camera exposure level
     * @return Updated camera params
     */
    private Camera.Parameters adjustExposure(Camera.Parameters params) {
        // Offsets are counted up from the device minimum, for example a minimum of -12 gives -11.
        // Models matching neither string keep their exposure. A model matching both ends at
        // minimum plus 10, since that check runs second.
        if (Build.MODEL.contains("Nautiz X1")) {
            params.setExposureCompensation(params.getMinExposureCompensation() + 1); /* Make a little brighter */
        }

        if (Build.MODEL.contains("PA700")) {
            params.setExposureCompensation(params.getMinExposureCompensation() + 10);
        }

        return params;
    }

    /**
     * Select the best focus mode from list of supported modes. Prefers continuous picture,
     * then macro, then auto focus; otherwise keeps the current focus mode.
     *
     * @param supportedModes List of focus modes
     * @return Best focus mode from given modes
     */
    private String chooseFocusMode(List<String> supportedModes) {
        // With none of the three modes supported, the camera's current mode is returned, so
        // setFocusMode leaves it unchanged.
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            return Camera.Parameters.FOCUS_MODE_MACRO;
        }else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            return camera.getParameters().getFocusMode();
        }
    }

    /**
     * Get display orientation to use for preview capture. This value is used both
     * to rotate camera preview on screen and find out correct upright orientation
     * of captured picture
     *
     * @return Required orientation for camera
     */
    @Override
    public int getDisplayOrientation() {
        // Combines the screen rotation with the selected camera's id.
        int displayRotation = Util.getDisplayRotation(activity);
        return Util.getDisplayOrientation(displayRotation, cameraId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPreview(SurfaceTexture surface, int widthPx, int heightPx, int orientation) {
        // widthPx and heightPx are not used here. Only IOException is caught, so runtime failures
        // from startPreview propagate to the caller.
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
                setCameraRotation(camera, orientation);
            } catch (IOException ioe) {
                Log.e(TAG, "IOException caused by setPreviewDisplay()", ioe);
                reportError(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, activity.getResources().getString(R.string.failed_to_start_camera_preview), ioe);
            }
        }
    }

    /**
     * The same angle sets the rotation recorded for captured pictures and the on-screen preview
     * rotation.
     */
    private static void setCameraRotation(Camera cam, int desiredRotation) {
        Camera.Parameters params = cam.getParameters();
        params.setRotation(desiredRotation);
        cam.setParameters(params);
        cam.setDisplayOrientation(desiredRotation);
    }

    @Override
    public void clearCaptureState() {
        //nothing to clear
    }

    @Override
    public void updateFocusArea() {
        // A centered area built with scale 0.05 is applied only when the device supports focus
        // areas. On models matching SM-G900 the areas are then cleared to null. Parameters are
        // written back even when nothing changed.
        FocusArea focusArea = new ScaledCenterArea(0.05);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(focusArea.getAreas());
                if (Build.MODEL.contains("SM-G900")) {
                    params.setFocusAreas(null);
                }
            }
            camera.setParameters(params);
        }
    }

    @Override
    public void updateMeteringArea() {
        // Same pattern as updateFocusArea, with scale 0.06 and no per-model exception.
        FocusArea focusArea = new ScaledCenterArea(0.06);
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(focusArea.getAreas());
            }
            camera.setParameters(params);
        }
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    /**
     * Starts/restarts the autocapture
     */
    @Override
    public synchronized void startAutoCapture() {
        // The auto-capture flag lives in the state's running value, and these accessors
        // synchronize on this view.
        previewState.setRunning(true);
    }

    /**
     * Stops the autocapture
     */
    @Override
    public synchronized void stopAutoCapture() {
        previewState.setRunning(false);
    }

    @Override
    public synchronized boolean isAutoCapture() {
        return previewState.isRunning();
    }

    /**
     * Focuses and captures an image
     */
    @Override
    public void focusAndCapture() {
        // A failure sets AUTOFOCUS_FAILED and reports AUTOFOCUS_FAILURE with no exception. A
        // success while locked changes no state here.
        getReticle().onAutoCaptureStateChanged(Reticle.CaptureState.FOCUSING, activity);
        autoFocus(new AutoFocusListener() {
            @Override
            public void onAutoFocus(boolean onFocus) {
                // focusLocked stops a second success from taking another picture until the preview
                // is restarted after the first one; such successes only move the reticle back to
                // idle.
                if (onFocus && !focusLocked) {
                    focusLocked = true;
                    getReticle().onAutoCaptureStateChanged(Reticle.CaptureState.FOCUSED, activity);
                    takePicture();
                } else if(!onFocus) {
                    getReticle().onAutoCaptureStateChanged(Reticle.CaptureState.AUTOFOCUS_FAILED, activity);
                    reportError(OnyxConfiguration.ErrorCallback.Error.AUTOFOCUS_FAILURE, activity.getResources().getString(R.string.focusing_state_hardware_failed), null);
                }

                // Every callback, including a locked success, schedules a reset to IDLE one second
                // later on a Handler bound to the thread running the callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getReticle().onAutoCaptureStateChanged(Reticle.CaptureState.IDLE, activity);
                    }
                }, 1000);

            }
        });
    }

    /**
     * Any running autofocus is cancelled first so that afCallback answers this request. With no
     * camera the listener is told false synchronously.
     */
    public synchronized void autoFocus(final AutoFocusListener listener) {
        Camera.AutoFocusCallback afCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                listener.onAutoFocus(success);
            }
        };
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.autoFocus(afCallback);
        } else {
            afCallback.onAutoFocus(false, null);
        }
    }

    @Override
    public synchronized void takePicture() {
        if(camera != null) {
            // Raw and postview callbacks are null, so only the shutter and JPEG callbacks run. The
            // preview stays stopped until resumePreview.
            camera.takePicture(shutterCallback, null, null, pictureCallback);
        }
    }

    /**
     * Uses the requested mode if the device lists it, otherwise falls back through
     * chooseFlashMode. If the device lists no flash modes the mode is left as is, but parameters
     * are still written. Example: requesting torch on a device listing only off and on selects on.
     */
    public void setFlashMode(final String flashMode) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFlashModes() != null && camera.getParameters().getSupportedFlashModes().contains(flashMode) ) {
                params.setFlashMode(flashMode);
            } else {
                if(params.getSupportedFlashModes() != null) {
                    params.setFlashMode(chooseFlashMode(params.getSupportedFlashModes()));
                }
            }
            camera.setParameters(params);
        }
    }

    private String chooseFlashMode(List<String> supportedFlashModes) {
        // Prefers torch, then on, and otherwise keeps the current flash mode.
        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return Camera.Parameters.FLASH_MODE_TORCH;
        } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            return Camera.Parameters.FLASH_MODE_ON;
        } else {
            return camera.getParameters().getFlashMode();
        }
    }

    @Override
    public void releaseCamera() {
        if (camera != null) {
            // The preview is stopped and the frame callback cleared before release, so no frame
            // reaches the detector afterwards. Nulling camera lets openCamera open it again.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
