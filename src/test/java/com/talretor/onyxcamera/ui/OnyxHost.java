/*
 * Sets up an activity with a container, an OnyxFragment whose configuration collects errors and
 * results into lists, and a recording reticle, while the PlayingCamera shadow lets tests drive
 * Camera by hand. The constructor resets the shadow's static state and registers two cameras;
 * start adds the fragment and drains the main looper; showSurface, sendFrame and answerAutoFocus
 * then play display and camera events and need start to have run first. Static helpers draw
 * synthetic pictures, encode them as JPEG or NV21 frames, and run the looper until a condition
 * holds.
 */
package com.talretor.onyxcamera.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.ui.reticles.BaseReticleView;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the host app, the display and the camera around an {@link OnyxFragment}, for the tests
 * and the example.
 */
public class OnyxHost {

    static {
        // Runs once when the class is initialised; FingerprintCaptureTaskTest's static fields call
        // into this class, so the native library is loaded before their OpenCV calls.
        OpenCVLoader.initDebug();
    }

    /** Plays the camera: remembers what was opened and delivers a JPEG for each picture. */
    @Implements(Camera.class)
    public static class PlayingCamera extends ShadowCamera {
        /**
         * Static, so shared by every test in the JVM; the OnyxHost constructor resets all four
         * before each use.
         */
        static Camera opened;
        static byte[] jpeg;
        static int pictures;
        static boolean failToOpen;

        @Implementation
        protected static Camera open(int cameraId) {
            // Throws before the inherited open runs, so opened stays null.
            if (failToOpen) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Kept so sendFrame, answerAutoFocus and takePicture reach the camera the fragment
            // opened.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
            // Counts the picture, then answers synchronously, shutter first and the stored JPEG
            // second; the raw and postview callbacks are never called.
            pictures++;
            shutter.onShutter();
            jpegCallback.onPictureTaken(jpeg, opened);
        }
    }

    /** A reticle that draws nothing and records what it is told. */
    public static class RecordingReticle extends BaseReticleView {
        /**
         * Copy-on-write lists, so a reader iterating them in an await condition sees a consistent
         * snapshot while callbacks add to them.
         */
        final List<CaptureState> states = new CopyOnWriteArrayList<>();
        final List<PointF> tips = new CopyOnWriteArrayList<>();

        RecordingReticle(Context context, OnyxConfiguration.LayoutPreference layoutPreference) {
            super(context, layoutPreference);
        }

        @Override
        public void onFingerDetected(PointF tip) {
            tips.add(tip);
        }

        @Override
        public void onAutoCaptureStateChanged(CaptureState state, Activity activity) {
            states.add(state);
        }

        @Override
        public void onDrawReticle(Canvas canvas) {
        }
    }

    final Activity activity;
    final OnyxConfiguration configuration = new OnyxConfiguration();
    final OnyxFragment fragment = new OnyxFragment();
    final RecordingReticle reticle;
    /**
     * Copy-on-write for the same reason as the reticle's lists; both are filled by the
     * configuration callbacks set below.
     */
    final List<OnyxError> errors = new CopyOnWriteArrayList<>();
    final List<OnyxResult> results = new CopyOnWriteArrayList<>();

    /**
     * A front camera 0 and a back camera 1 (mounted at 90 degrees); the picture taken is the
     * given JPEG. setup adjusts the configuration before the fragment is added.
     */
    OnyxHost(byte[] jpeg, Consumer<OnyxConfiguration> setup) {
        // Clears camera info left by an earlier host, so ids 0 and 1 are the only registered
        // cameras.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
        PlayingCamera.opened = null;
        PlayingCamera.jpeg = jpeg;
        PlayingCamera.pictures = 0;
        PlayingCamera.failToOpen = false;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.R.id.custom);
        activity.setContentView(container);

        configuration.setActivityForRunningConfiguredOnyx(activity);
        configuration.setErrorCallback(errors::add);
        configuration.setConfiguredOnyx(results::add);
        // setup runs after the callbacks are set, so it may replace them, and before the reticle
        // reads the layout preference.
        setup.accept(configuration);
        reticle = new RecordingReticle(activity, configuration.getLayoutPreference());
        fragment.setConfiguration(configuration);
        fragment.setReticle(reticle);
    }

    /** Every output, an ISO template from the segmented finger, and liveness. */
    static void askForEveryOutput(OnyxConfiguration configuration) {
        configuration.setReturnRawImage(true);
        configuration.setReturnProcessedImage(true);
        configuration.setReturnEnhancedImage(true);
        configuration.setReturnFullFrameImage(true);
        configuration.setReturnWSQ(true);
        configuration.setReturnFingerprintTemplate(true);
        configuration.setShouldConvertToISOTemplate(true);
        configuration.setShouldSegment(true);
        configuration.setUseOnyxLive(true);
    }

    OnyxHost start() {
        // commitNow attaches the fragment synchronously; idling then runs whatever the fragment
        // posted to the main thread.
        activity.getFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        shadowOf(getMainLooper()).idle();
        return this;
    }

    /**
     * Valid only after start; before that the fragment has no view, and the cast assumes its view
     * is a CameraPreviewView.
     */
    CameraPreviewView view() {
        return (CameraPreviewView) fragment.getView();
    }

    TextureView textureView() {
        return view().getOnyxPreviewState().getTextureView();
    }

    /** What a display does once the preview's surface exists. */
    void showSurface() {
        TextureView textureView = textureView();
        // Calls the listener installed on the preview's texture view, passing a new texture and
        // the view's own size; the listener must already be set.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new SurfaceTexture(0), textureView.getWidth(), textureView.getHeight());
    }

    /** Hands the camera's preview callback a frame made from a BGR picture. */
    void sendFrame(Mat bgr) {
        // Needs the camera open, so only after start; the frame is built at the preview size the
        // fragment chose.
        Camera.Size size = PlayingCamera.opened.getParameters().getPreviewSize();
        shadowOf(PlayingCamera.opened).invokePreviewCallback(nv21(bgr, size.width, size.height));
    }

    void answerAutoFocus(boolean success) {
        shadowOf(PlayingCamera.opened).invokeAutoFocusCallback(success, PlayingCamera.opened);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Wall-clock deadline; the condition is checked before any sleep, so a condition that
        // already holds returns at once without idling.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return true;
    }

    /**
     * A synthetic finger: a bright ellipse with ridge stripes on a dark ground, as a BGR picture;
     * with finger false, a plain grey picture.
     */
    static Mat picture(int width, int height, boolean finger) {
        // One byte per pixel; the grey image becomes three equal channels at the end.
        byte[] pixels = new byte[width * height];
        double cx = width / 2.0;
        double cy = height / 2.0;
        double ax = width * 0.3;
        double ay = height * 0.45;
        // About 120 ridge periods over the height, but never shorter than 5 pixels; for 1080 rows
        // the period is 9 pixels.
        double ridgePeriod = Math.max(5, height / 120.0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // e is at most 1 inside the ellipse with half-axes 30% of the width and 45% of the
                // height; for 1920x1080 that ellipse is 1152 by 972 pixels, centred at (960, 540).
                double e = Math.pow((x - cx) / ax, 2) + Math.pow((y - cy) / ay, 2);
                // Inside the ellipse brightness swings between 140 and 220 along y; outside it is
                // 30; without a finger every pixel is 128.
                double value = !finger ? 128 : e > 1 ? 30 : 180 + 40 * Math.sin(2 * Math.PI * y / ridgePeriod);
                // Values above 127 overflow a signed byte; the cast keeps the low eight bits,
                // which the 8-bit Mat reads back as the same unsigned value.
                pixels[y * width + x] = (byte) value;
            }
        }
        Mat grey = new Mat(height, width, CvType.CV_8UC1);
        grey.put(0, 0, pixels);
        Mat bgr = new Mat();
        Imgproc.cvtColor(grey, bgr, Imgproc.COLOR_GRAY2BGR);
        return bgr;
    }

    static byte[] jpeg(Mat bgr) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, bytes);
        return bytes.toArray();
    }

    /** The picture at the preview size as an NV21 frame: its brightness, with neutral colour. */
    static byte[] nv21(Mat bgr, int width, int height) {
        Mat grey = new Mat();
        Imgproc.cvtColor(bgr, grey, Imgproc.COLOR_BGR2GRAY);
        Imgproc.resize(grey, grey, new Size(width, height));
        // NV21 holds a full luma plane followed by interleaved chroma at a quarter of the
        // resolution, 1.5 bytes per pixel in all; at 320x240 that is 76800 luma plus 38400 chroma
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // grey holds exactly width*height bytes, so only the luma plane is filled here.
        grey.get(0, 0, frame);
        // 128 is neutral chroma, so the frame decodes as grey.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
