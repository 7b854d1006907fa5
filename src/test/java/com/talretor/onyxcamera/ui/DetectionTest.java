/*
 * Robolectric tests of the path from a preview frame to a capture. A test host backed by a shadow
 * camera feeds frames to the preview. The tests check that the fingertip reaches the reticle
 * inside the view's bounds, and that a blank frame reports nothing. They check that a detection
 * focuses and takes exactly one picture, that a failed focus reports AUTOFOCUS_FAILURE without a
 * picture, and that the session timeout stops auto-capture with an error. Detection runs on the
 * detector's own thread, so tips are polled with a deadline, while timers advance only when the
 * main looper is idled.
 */
package com.talretor.onyxcamera.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;

import com.talretor.onyxcamera.config.OnyxConfiguration.ErrorCallback.Error;
import com.talretor.onyxcamera.ui.reticles.Reticle.CaptureState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnyxHost.PlayingCamera.class)
public class DetectionTest {

    /**
     * Shared frame containing a finger. Its false counterpart serves as the blank frame.
     */
    private static final Mat FINGER = OnyxHost.picture(640, 480, true);

    private OnyxHost host;

    /**
     * The shadow camera answers with a 1920x1080 JPEG. The timeout is written into the
     * configuration before the host starts.
     */
    private void startPreview(long sessionTimeout) {
        host = new OnyxHost(OnyxHost.jpeg(OnyxHost.picture(1920, 1080, true)),
                configuration -> configuration.setSessionTimeout(sessionTimeout)).start();
        host.showSurface();
    }

    @After
    public void tearDown() {
        // Releases the camera and stops the detector's worker loop so it does not run on after the
        // test.
        host.view().releaseCamera();
        host.view().getOnyxPreviewState().getFingerDetector().stop();
    }

    @Test
    public void fingerInAFrameReachesTheListenersAsATipInsideTheView() throws Exception {
        startPreview(0);
        host.sendFrame(FINGER);

        // Detection is asynchronous, so the test polls for up to 10 s rather than expecting an
        // immediate result.
        assertTrue(OnyxHost.await(() -> !host.reticle.tips.isEmpty(), 10000));
        PointF tip = host.reticle.tips.get(0);
        assertTrue(tip.x > 0 && tip.x < host.textureView().getWidth());
        assertTrue(tip.y > 0 && tip.y < host.textureView().getHeight());
    }

    @Test
    public void blankFrameReportsNothing() throws Exception {
        startPreview(0);
        host.sendFrame(OnyxHost.picture(640, 480, false));

        // await returns false when the condition never holds within 1500 ms, so this expects no
        // tip at all in that window.
        assertFalse(OnyxHost.await(() -> !host.reticle.tips.isEmpty(), 1500));
        // No detection means CameraSession never switched auto-capture off.
        assertTrue(host.view().isAutoCapture());
    }

    @Test
    public void detectionFocusesOnceAndTakesThePicture() throws Exception {
        startPreview(0);
        host.sendFrame(FINGER);
        assertTrue(OnyxHost.await(() -> host.reticle.states.contains(CaptureState.FOCUSING), 10000));
        assertFalse(host.view().isAutoCapture());
        // Auto-capture has stopped, so a later detection starts nothing.
        host.sendFrame(FINGER);
        // The second frame still reaches the reticle as a tip, but the states stay at the single
        // FOCUSING.
        assertTrue(OnyxHost.await(() -> host.reticle.tips.size() == 2, 10000));
        assertEquals(List.of(CaptureState.FOCUSING), host.reticle.states);

        host.answerAutoFocus(true);
        assertEquals(List.of(CaptureState.FOCUSING, CaptureState.FOCUSED), host.reticle.states);
        // Exactly one picture is taken for the two detections.
        assertEquals(1, OnyxHost.PlayingCamera.pictures);
        assertTrue(OnyxHost.await(() -> !host.results.isEmpty(), 30000));
        assertEquals(List.of(), host.errors);

        // A second round after the preview restart takes its own picture.
        host.view().startAutoCapture();
        host.sendFrame(FINGER);
        // lastIndexOf greater than 0 means a second FOCUSING appeared after the first one at index
        // 0.
        assertTrue(OnyxHost.await(() -> host.reticle.states.lastIndexOf(CaptureState.FOCUSING) > 0, 10000));
        host.answerAutoFocus(true);
        assertEquals(2, OnyxHost.PlayingCamera.pictures);
    }

    @Test
    public void failedFocusIsReportedWithoutAPicture() throws Exception {
        startPreview(0);
        host.sendFrame(FINGER);
        assertTrue(OnyxHost.await(() -> host.reticle.states.contains(CaptureState.FOCUSING), 10000));

        host.answerAutoFocus(false);
        assertEquals(List.of(CaptureState.FOCUSING, CaptureState.AUTOFOCUS_FAILED), host.reticle.states);
        assertEquals(Error.AUTOFOCUS_FAILURE, host.errors.get(0).getError());
        assertEquals(0, OnyxHost.PlayingCamera.pictures);
        // Moving the main looper on by one second lets the delayed return to IDLE run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CaptureState.IDLE, host.reticle.states.get(2));
    }

    @Test
    public void sessionTimeoutStopsAutoCaptureWithAnError() {
        startPreview(5000);
        // 4900 ms is short of the 5000 ms timeout, so the posted runnable has not run yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(host.errors.isEmpty());

        // These 100 ms reach the 5000 ms mark exactly. Auto-capture is still on, so the error is
        // reported.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(host.view().isAutoCapture());
        assertEquals(Error.FINGERPRINT_CAPTURE_FAILURE, host.errors.get(0).getError());
        assertEquals("The capture session timed out.", host.errors.get(0).getMessage());
    }
}
