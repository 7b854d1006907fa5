/*
 * Adds an OnyxFragment through OnyxHost with the PlayingCamera shadow and checks how it picks,
 * configures, lays out and releases the camera. The second test makes opening fail and then fires
 * the camera error callback directly, expecting both cases to arrive as CAMERA_FAILURE errors with
 * their messages.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.hardware.Camera;

import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.ui.layout.UpperThirdLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnyxHost.PlayingCamera.class)
public class OnyxFragmentTest {

    @Test
    public void fragmentOpensTheBackCameraPreviewsOnTheSurfaceAndReleasesOnPause() {
        // The empty JPEG is never used because no picture is taken; flash is turned on to check
        // which flash mode ends up in the parameters.
        OnyxHost host = new OnyxHost(new byte[0], configuration -> configuration.setUseFlash(true)).start();

        // OnyxHost registers the back camera as id 1, so this shows the back camera was chosen.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = OnyxHost.PlayingCamera.opened;
        Camera.Parameters params = camera.getParameters();
        // This camera has no torch, so the flash falls back to on.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
        // Closest to 5 megapixels, then the preview of the same aspect nearest the screen's width.
        assertEquals(800, params.getPictureSize().width);
        assertEquals(600, params.getPictureSize().height);
        assertEquals(320, params.getPreviewSize().width);
        assertEquals(240, params.getPreviewSize().height);
        assertTrue(host.view().isAutoCapture());

        // Previewing is checked only after the surface is reported, as a display would report it.
        host.showSurface();
        assertTrue(shadowOf(camera).isPreviewing());
        // Matches the 90-degree mounting OnyxHost gives the back camera.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        int width = host.textureView().getWidth();
        int height = host.textureView().getHeight();
        assertTrue(width > 0 && height > width);
        // The 320x240 preview is passed as 240x320, turned a quarter like the display orientation,
        // into the upper-third layout over the portrait view.
        Matrix expected = new UpperThirdLayout().transform(width, height, 240, 320);
        assertEquals(expected, host.textureView().getTransform(null));

        // Removing the fragment takes it through pause, which must release the camera.
        host.activity.getFragmentManager().beginTransaction().remove(host.fragment).commitNow();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cameraFailuresReachTheErrorCallback() {
        OnyxHost host = new OnyxHost(new byte[0], configuration -> { });
        // Set after the constructor, which resets failToOpen, and before start, which opens the
        // camera.
        OnyxHost.PlayingCamera.failToOpen = true;
        host.start();

        assertEquals(1, host.errors.size());
        assertEquals(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, host.errors.get(0).getError());
        assertEquals("Failed to open the camera.", host.errors.get(0).getMessage());

        // A camera that fails later reports its error code.
        host.view().getOnyxPreviewState().getCameraErrorCallback().onError(100, null);
        assertEquals(OnyxConfiguration.ErrorCallback.Error.CAMERA_FAILURE, host.errors.get(1).getError());
        assertEquals("Camera error code: 100", host.errors.get(1).getMessage());
    }
}
