/*
 * Connects the camera to the preview TextureView and to the finger detector by acting as the
 * view's surface listener. When the surface becomes available, it sets focus and metering, starts
 * the camera preview, and sets the view's display matrix. It then replaces any running
 * FingerDetector with a new one on its own thread, fed by the shared listener registry. A size
 * change only recomputes the display matrix, and destroying the surface stops the detector. The
 * configuration, texture view and preview sizes must be set before the surface appears, because
 * onSurfaceTextureAvailable dereferences all of them.
 */
package com.talretor.onyxcamera.ui;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.camera.CameraSession;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxConfiguration.ErrorCallback;
import com.talretor.onyxcamera.config.OnyxConfiguration.LayoutPreference;
import com.talretor.onyxcamera.detection.DetectionListener;
import com.talretor.onyxcamera.detection.FingerDetector;
import com.talretor.onyxcamera.detection.ListenerRegistry;
import com.talretor.onyxcamera.ui.layout.CenteredLayout;
import com.talretor.onyxcamera.ui.layout.CenteredTransform;
import com.talretor.onyxcamera.ui.layout.LayoutTransform;
import com.talretor.onyxcamera.ui.layout.UpperThirdLayout;
import com.talretor.onyxcamera.ui.layout.UpperThirdTransform;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;

/**
 * High level interface between {@link CameraController} and
 *  {@link FingerDetector}.
 */
public class CameraPreview implements TextureView.SurfaceTextureListener,
        ConfigurablePreview {
    private static final String TAG = CameraPreview.class.getSimpleName();


    /**
     * Each new FingerDetector is handed this same registry, so listeners added through addListener
     * carry over when the detector is rebuilt.
     */
    private ListenerRegistry listeners = new ListenerRegistry();

    private CameraController cameraController;
    private BaseReticleView reticle;
    private FingerDetector fingerDetector;
    private TextureView textureView;
    /**
     * Frame size in camera orientation; computePreviewMatrix swaps width and height when the
     * surface is portrait.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Volatile so a write from one thread is visible to readers on another; within this class only
     * isRunning reads it.
     */
    private volatile boolean running = false;
    private OnyxConfiguration configuration = null;
    private Activity activity;

    private ErrorCallback errorCallback;
    /**
     * Selects both the layout used for the on-screen matrix and the transform handed to the finger
     * detector.
     */
    private LayoutPreference layoutPreference = LayoutPreference.UPPER_THIRD;



    private CameraSession session;

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setLayoutPreference(LayoutPreference layoutPreference) {
        this.layoutPreference = layoutPreference;
    }

    public void setFingerDetector(FingerDetector fingerDetector) {
        this.fingerDetector = fingerDetector;
    }

    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    public void setReticle(BaseReticleView reticle) {
        this.reticle = reticle;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setConfiguration(OnyxConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The session is built from the controller given here, so a later setCameraController does not
     * rebuild it.
     */
    CameraPreview(CameraController cameraController, Activity activity) {
        this.activity = activity;
        setCameraController(cameraController);
        session = new CameraSession(cameraController, activity);
    }

    public ListenerRegistry getListeners() {
        return listeners;
    }

    public FingerDetector getFingerDetector() {
        return fingerDetector;
    }

    public CameraSession getSession() {
        return session;
    }

    public BaseReticleView getReticle() {
        return reticle;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public boolean isRunning() {
        return running;
    }

    public OnyxConfiguration getConfiguration() {
        return configuration;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public LayoutPreference getLayoutPreference() {
        return layoutPreference;
    }


    /**
     * Logs the code and forwards it to the controller as CAMERA_FAILURE, using the same
     * code-bearing message and a null last argument.
     */
    private Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            Log.e(TAG, activity.getResources()
                    .getString(R.string.camera_error_code) + error);
            getCameraController()
                    .reportError(ErrorCallback.Error.CAMERA_FAILURE,
                            activity.getResources().getString(R.string.camera_error_code) + error, null);
        }
    };

    public Camera.ErrorCallback getCameraErrorCallback() {
        return cameraErrorCallback;
    }

    public CameraController getCameraController() {
        return cameraController;
    }


    @Override
    public void addListener(DetectionListener listener) {
        getListeners().add(listener);
    }

    @Override
    public void setSessionTimeout(long timeout) {
        getSession().setTimeout(timeout);
    }

    @Override
    public void applyConfiguration(OnyxConfiguration configuration) {
        setConfiguration(configuration);
    }

    @Override
    public void applyErrorCallback(ErrorCallback callback) {
        setErrorCallback(callback);
    }

    /**
     * No detector exists before the first surface is available, so a null detector is skipped.
     */
    private void stopFingerDetector() {
        if (getFingerDetector() == null) {
            return;
        }
        getFingerDetector().stop();

    }

    /**
     * Any preference other than UPPER_THIRD, null included, falls back to the centered layout.
     */
    private LayoutTransform createLayout(LayoutPreference layoutPreference) {
        if (layoutPreference == LayoutPreference.UPPER_THIRD) {
            return new UpperThirdLayout();
        }
        return new CenteredLayout();
    }


    /**
     * Builds the matrix given to the detector, from the controller's display orientation and the
     * preview size as stored; unlike computePreviewMatrix, it never swaps the two.
     */
    private Matrix createTransform(LayoutPreference layoutPreference) {

        // The upper-third transform works on a view three times the texture height.
        if (layoutPreference == LayoutPreference.UPPER_THIRD) {
            return new UpperThirdTransform(getCameraController().getDisplayOrientation()).transform(getTextureView()
                            .getWidth(), getTextureView().getHeight() * 3,
                            previewWidth, previewHeight);

        }

        return new CenteredTransform(getCameraController().getDisplayOrientation()).transform(getTextureView().getWidth(), getTextureView()
                .getHeight(), previewWidth, previewHeight);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {

        // Order matters: the focus mode is applied, then the focus and metering areas, and only
        // then does the preview start on the new surface.
        getCameraController().applyFocusMode();

        prepareCamera();
        getCameraController()
                .startPreview(surface, width, height,
                        getCameraController().getDisplayOrientation());

        // The callback's width and height only decide portrait or landscape; the matrix itself
        // uses the view's own current size.
        Matrix textureMatrix = computePreviewMatrix(width, height);
        getTextureView().setTransform(textureMatrix);

        Matrix fingerDetectorTransform =
                createTransform(getLayoutPreference());
        // The old detector is stopped before its reference is overwritten, so an earlier worker is
        // not left running untouched.
        stopFingerDetector();

        // The detector takes the height first and then the width.
        setFingerDetector(new FingerDetector(previewHeight,
                previewWidth, fingerDetectorTransform, this.configuration
                .getFingerDetectMode()));
        getFingerDetector().setListeners(getListeners());
        // The worker runs the detector on a separate thread; stopFingerDetector ends it through
        // stop() rather than by holding the thread.
        new Thread(getFingerDetector(), "FingerDetectorWorker").start();

    }

    private Matrix computePreviewMatrix(int width, int height) {
        LayoutTransform transform =
                createLayout(getLayoutPreference());
        Matrix textureMatrix;
        // Example: a 1920x1080 frame on a 1080x1920 portrait surface takes the else branch and
        // passes 1080, 1920 as the frame size.
        if (width > height) {
            textureMatrix = transform.transform(
                    getTextureView().getWidth(),
                    getTextureView().getHeight(),
                    previewWidth,
                    previewHeight
            );
        } else {
            textureMatrix = transform.transform(
                    getTextureView().getWidth(),
                    getTextureView().getHeight(),
                    previewHeight,
                    previewWidth
            );

        }
        return textureMatrix;
    }

    void prepareCamera() {
        getCameraController().updateFocusArea();
        getCameraController().updateMeteringArea();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        // Only the display matrix is rebuilt here; the detector keeps the transform it was given
        // when the surface was created.
        Matrix textureMatrix = computePreviewMatrix(width, height);
        getTextureView().setTransform(textureMatrix);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        stopFingerDetector();

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
