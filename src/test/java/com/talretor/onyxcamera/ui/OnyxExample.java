/*
 * Drives one full capture through OnyxHost as an example program and prints what comes out,
 * asserting only that some result or error arrived. The input JPEG comes from the input system
 * property or, when that is absent, from a synthetic finger written under target/example. Preview
 * frames are fed until the reticle records FOCUSING, focus is answered, and the main looper runs
 * until a result or error appears. Then script-side implementations are registered with Runtime so
 * calls on the generated WebViewClient and NativeScriptCallback are recorded as text, the outputs
 * are saved as files, and the recorded calls are printed.
 */
package com.talretor.onyxcamera.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import com.pelmeria.Runtime;
import com.pelmeria.gen.android.webkit.WebViewClient_utils_7_28_WebViewUtils;
import com.pelmeria.gen.com.dft.onyxjava.NativeScriptCallback;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.ui.reticles.Reticle.CaptureState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The example: a host app captures one fingerprint from a JPEG (-Dinput=path, or a synthetic
 * finger), then its JavaScript side gets the page events and the result. Run it with
 * mvn -q test -Dtest=OnyxExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnyxHost.PlayingCamera.class)
public class OnyxExample {

    /**
     * Relative to the working directory; every file the example writes goes here.
     */
    private static final File OUT = new File("target/example");

    @Test
    public void run() throws Exception {
        // Created first because imwrite and Files.write below do not create missing directories.
        OUT.mkdirs();
        String input = System.getProperty("input");
        if (input == null) {
            input = new File(OUT, "synthetic-finger.jpg").getPath();
            Imgcodecs.imwrite(input, OnyxHost.picture(1920, 1080, true));
        }
        byte[] jpeg = Files.readAllBytes(new File(input).toPath());
        // The same file is read twice: as raw bytes for the camera to return as its picture, and
        // decoded into a Mat for the preview frames.
        Mat picture = Imgcodecs.imread(input);
        System.out.println("Input: " + input + " (" + picture.cols() + "x" + picture.rows() + ")");

        // askForEveryOutput turns on every output, so the result carries all the images, the WSQ
        // data and the template used below.
        OnyxHost host = new OnyxHost(jpeg, OnyxHost::askForEveryOutput).start();
        host.showSurface();
        // Preview frames until the session focuses, then the camera reports focus.
        for (int frame = 0; frame < 50 && !host.reticle.states.contains(CaptureState.FOCUSING); frame++) {
            host.sendFrame(picture);
            // Each frame gets up to 200 ms of looper runs, so with 50 frames the loop gives up
            // after roughly ten seconds without FOCUSING.
            OnyxHost.await(() -> host.reticle.states.contains(CaptureState.FOCUSING), 200);
        }
        // Focus is answered only if FOCUSING was reached; otherwise the wait below runs until an
        // error, a result or its 60-second limit.
        if (host.reticle.states.contains(CaptureState.FOCUSING)) {
            host.answerAutoFocus(true);
        }
        OnyxHost.await(() -> !host.results.isEmpty() || !host.errors.isEmpty(), 60000);
        System.out.println("Fingertips seen: " + host.reticle.tips.size() + ", reticle states: " + host.reticle.states);

        List<String> received = new ArrayList<>();
        // Registered after the capture has finished; every call is recorded as its name and
        // shortened arguments, and this implementation answers false to each.
        Runtime.register(WebViewClient_utils_7_28_WebViewUtils.class, (name, args) -> {
            received.add(name + " " + describe(args));
            return false;
        });
        Runtime.register(NativeScriptCallback.class, (name, args) -> received.add(name + " " + describe(args)));
        WebView webView = new WebView(host.activity);
        WebViewClient_utils_7_28_WebViewUtils client = new WebViewClient_utils_7_28_WebViewUtils();
        webView.setWebViewClient(client);
        String url = "file:///android_asset/capture.html";
        // The three page events are called in the order a page load produces them, each going to
        // the implementation registered above.
        client.shouldOverrideUrlLoading(webView, url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);

        NativeScriptCallback callback = new NativeScriptCallback();
        // Only the first result is reported; with none, the error branch sends the first error's
        // message, or a fixed text when no error came either.
        if (!host.results.isEmpty()) {
            OnyxResult result = host.results.get(0);
            CaptureMetrics metrics = result.getMetrics();
            System.out.println("Raw " + save(result.getRawFingerprintImage(), "raw")
                    + ", processed " + save(result.getProcessedFingerprintImage(), "processed")
                    + ", enhanced " + save(result.getEnhancedFingerprintImage(), "enhanced")
                    + ", full frame " + save(result.getFullFrameImage(), "full-frame"));
            Files.write(new File(OUT, "wsq-stand-in.png").toPath(), result.getWsqData());
            Files.write(new File(OUT, "template.iso").toPath(), result.getFingerprintTemplate().getData());
            System.out.println("WSQ stand-in (PNG) bytes: " + result.getWsqData().length
                    + ", ISO template bytes: " + result.getFingerprintTemplate().getData().length
                    + ", NFIQ: " + metrics.getNfiqMetrics().getNfiqScore()
                    + ", liveness: " + metrics.getLivenessConfidence()
                    + ", fill height ratio: " + metrics.getFillProperties().getHeightRatio()
                    + ", overlap ratio: " + metrics.getFillProperties().getOverlapRatio());
            // The binary outputs travel as Base64 without line breaks; the images are passed only
            // by name.
            callback.success(Base64.encodeToString(result.getWsqData(), Base64.NO_WRAP),
                    Base64.encodeToString(result.getFingerprintTemplate().getData(), Base64.NO_WRAP),
                    "raw", "processed", "enhanced", metrics.getNfiqMetrics().getNfiqScore(),
                    metrics.getLivenessConfidence(), metrics.getDistanceToCenter());
        } else {
            for (OnyxError error : host.errors) {
                System.out.println("Error " + error.getError() + ": " + error.getMessage());
            }
            callback.error(host.errors.isEmpty() ? "No finger was found" : host.errors.get(0).getMessage());
        }
        for (String call : received) {
            System.out.println("JavaScript received " + call);
        }
        // Only requires that the capture ended one way or the other; the outcome itself is
        // printed, not checked.
        assertTrue(!host.results.isEmpty() || !host.errors.isEmpty());
    }

    /**
     * Renders arguments for printing: a WebView as the word WebView, null as null, and text over
     * 40 characters cut short; for example a 100-character Base64 string shows its first 40
     * characters followed by ... (100 chars).
     */
    private static String describe(Object[] args) {
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            String text = String.valueOf(arg instanceof WebView ? "WebView" : arg);
            parts.add(text.length() > 40 ? text.substring(0, 40) + "... (" + text.length() + " chars)" : text);
        }
        return parts.toString();
    }

    /**
     * Writes the bitmap to target/example as name.png and returns its size as WIDTHxHEIGHT;
     * bitmapToMat yields RGBA while imwrite expects BGR order, hence the channel swap before
     * writing.
     */
    private static String save(Bitmap bitmap, String name) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, rgba, Imgproc.COLOR_RGBA2BGRA);
        Imgcodecs.imwrite(new File(OUT, name + ".png").getPath(), rgba);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
