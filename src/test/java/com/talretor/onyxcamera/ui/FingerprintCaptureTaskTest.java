/*
 * Runs FingerprintCaptureTask directly on JPEG pictures under Robolectric and checks what reaches
 * the configuration's result callback and the task's error callback. setUp builds a fresh activity
 * and configuration for each test and routes results into the results list. capture then builds a
 * task, waits on its background work and drains the main looper, so the queued post-execution step
 * has run before any assertion. Each test changes the configuration or the stored preferences
 * before capturing, then compares the recorded errors and results.
 */
package com.talretor.onyxcamera.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxConfiguration.ErrorCallback.Error;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.licensing.LicenseChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCaptureTaskTest {

    /**
     * Encoded once per class from OnyxHost's synthetic pictures, both 1920x1080: FINGER has the
     * striped ellipse, BLANK is uniform grey.
     */
    private static final byte[] FINGER = OnyxHost.jpeg(OnyxHost.picture(1920, 1080, true));
    private static final byte[] BLANK = OnyxHost.jpeg(OnyxHost.picture(1920, 1080, false));

    /**
     * Filled by the callbacks wired in setUp and capture; JUnit makes a new instance per test, so
     * both start empty.
     */
    private final List<OnyxError> errors = new ArrayList<>();
    private final List<OnyxResult> results = new ArrayList<>();
    private Activity activity;
    private OnyxConfiguration configuration;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        configuration = new OnyxConfiguration();
        configuration.setActivityForRunningConfiguredOnyx(activity);
        // Only the result callback is set here; errors are routed per task in capture, so nothing
        // is recorded until a test captures.
        configuration.setConfiguredOnyx(results::add);
    }

    /** As CameraPreviewView starts the task for a picture, then as the main thread runs it. */
    private void capture(byte[] jpeg) throws Exception {
        FingerprintCaptureTask task = new FingerprintCaptureTask(activity);
        task.configure(configuration);
        task.setErrorCallback(errors::add);
        // get blocks up to 60 seconds for the background work; a timeout throws and fails the test
        // instead of leaving the lists half filled.
        task.execute(jpeg).get(60, TimeUnit.SECONDS);
        // The liveness answer and onPostExecute are queued on the main thread by now.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reduces the recorded errors to their Error kinds, so tests can compare kinds without
     * matching messages.
     */
    private List<Error> errorKinds() {
        List<Error> kinds = new ArrayList<>();
        errors.forEach(e -> kinds.add(e.getError()));
        return kinds;
    }

    @Test
    public void fingerPictureDeliversEveryOutputWithMetricsAndLiveness() throws Exception {
        OnyxHost.askForEveryOutput(configuration);

        capture(FINGER);

        assertEquals(List.of(), errors);
        assertEquals(1, results.size());
        OnyxResult result = results.get(0);
        // The 640x960 centre crop scaled by 0.8.
        assertEquals(512, result.getRawFingerprintImage().getWidth());
        assertEquals(768, result.getRawFingerprintImage().getHeight());
        assertEquals(512, result.getProcessedFingerprintImage().getWidth());
        assertEquals(512, result.getEnhancedFingerprintImage().getWidth());
        // The full frame is expected to be 960 wide, half the width of the 1920-pixel picture.
        assertEquals(960, result.getFullFrameImage().getWidth());
        // Only the first four bytes are compared: the WSQ output is expected to open with the PNG
        // signature, and the template with F, M, R and a zero byte.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(result.getWsqData(), 4));
        assertArrayEquals("FMR\0".getBytes(), Arrays.copyOf(result.getFingerprintTemplate().getData(), 4));
        CaptureMetrics metrics = result.getMetrics();
        assertTrue(metrics.getNfiqMetrics().getNfiqScore() <= 2);
        // The NFIQ score must be the same in the template as in the metrics.
        assertEquals(metrics.getNfiqMetrics().getNfiqScore(), result.getFingerprintTemplate().getNfiqScore());
        assertTrue(metrics.getLivenessConfidence() > 0 && metrics.getLivenessConfidence() <= 1);
        assertTrue(metrics.getFillProperties().getHeightRatio() > 0);
        // One successful capture counts as one use in the licence preferences, which start with no
        // stored count.
        assertEquals(1, activity.getSharedPreferences(LicenseChecker.PREFERENCES, Context.MODE_PRIVATE)
                .getInt(LicenseChecker.USE_COUNT, 0));
    }

    @Test
    public void plainTemplateIsSourceAfisOwnFormat() throws Exception {
        // Without setShouldConvertToISOTemplate, the template bytes are expected to parse with the
        // SourceAFIS FingerprintTemplate constructor.
        configuration.setReturnFingerprintTemplate(true);

        capture(FINGER);

        byte[] template = results.get(0).getFingerprintTemplate().getData();
        assertNotNull(new com.machinezoo.sourceafis.FingerprintTemplate(template));
        // Liveness is not requested here, so its confidence stays exactly zero.
        assertEquals(0, results.get(0).getMetrics().getLivenessConfidence(), 0);
    }

    @Test
    public void blankPictureIsACaptureFailure() throws Exception {
        capture(BLANK);

        // Without liveness requested, the blank picture must produce exactly one error, of kind
        // FINGERPRINT_CAPTURE_FAILURE.
        assertEquals(List.of(Error.FINGERPRINT_CAPTURE_FAILURE), errorKinds());
        assertEquals(List.of(), results);
    }

    @Test
    public void failedLivenessIsReportedAndNothingIsDelivered() throws Exception {
        configuration.setUseOnyxLive(true);

        capture(BLANK);

        // contains rather than equals: with liveness on, other errors may be reported as well;
        // only the liveness failure is required.
        assertTrue(errorKinds().contains(Error.LIVENESS_FAILURE));
        assertEquals(List.of(), results);
    }

    @Test
    public void storedLicenceIsSynchronizedAndRefused() throws Exception {
        // commit writes synchronously, so the trial flag is stored before the task reads the
        // preferences.
        activity.getSharedPreferences(LicenseChecker.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(LicenseChecker.TRIAL, true).commit();

        capture(FINGER);

        assertEquals(List.of(Error.LICENSING_FAILURE), errorKinds());
        // The message is compared exactly, so rewording it in the licence check breaks this test.
        assertEquals("The license needs to be synchronized.", errors.get(0).getMessage());
        assertEquals(List.of(), results);
    }
}
