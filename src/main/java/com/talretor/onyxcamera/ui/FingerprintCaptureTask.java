/*
 * Turns one JPEG camera frame into fingerprint outputs and hands them to the configured callbacks.
 * The background step decodes the frame and finds the finger on a small copy to measure fill and
 * distance from center. It then crops, rotates, flips, optionally segments, converts to inverted
 * grayscale and preprocesses the print, scores it with NFIQ, and builds only the outputs the
 * configuration asks for. Exceptions are stored in a field instead of thrown, and the UI-thread
 * step turns them into typed errors or assembles a result. Success goes out only when liveness has
 * passed and a result exists; both the liveness callback and the license path end in that same
 * check.
 */
package com.talretor.onyxcamera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TimingLogger;

import com.talretor.onyx.FillProperties;
import com.talretor.onyx.Finger;
import com.talretor.onyx.FingerprintTemplate;
import com.talretor.onyx.NfiqMetrics;
import com.talretor.onyx.core;
import com.talretor.onyxcamera.R;
import com.talretor.onyxcamera.config.OnyxConfiguration;
import com.talretor.onyxcamera.config.OnyxError;
import com.talretor.onyxcamera.config.OnyxResult;
import com.talretor.onyxcamera.licensing.LicenseChecker;
import com.talretor.onyxcamera.licensing.LicenseSynchronizer;
import com.talretor.onyxcamera.liveness.LivenessDetector;
import com.talretor.onyxcamera.ui.util.Util;
import com.talretor.onyxcamera.util.CaptureAnimationCallbackUtil;

import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

/**
 * Runs as an AsyncTask with the frame bytes as its single parameter, and listens for both the
 * liveness score and the license sync outcome. configure must be called before execute, because
 * nearly every step reads the configuration.
 */
public class FingerprintCaptureTask extends AsyncTask<byte[], Void, Void> implements
		LivenessDetector.LivenessListener, LicenseSynchronizer.LicenseListener {

	@SuppressLint("StaticFieldLeak")
	private Context context;

	private OnyxConfiguration configuration;
	private OnyxConfiguration.ErrorCallback errorCallback;
	private OnyxFragment.CaptureAnimationCallback captureAnimationCallback;

	/**
	 * Outputs filled in the background by generateOutputs and read on the UI thread by
	 * deliverResult; each stays null unless its matching return flag is on.
	 */
	private FingerprintTemplate fingerprintTemplate = null;
	private Bitmap rawImage = null;
	private Bitmap processedImage = null;
	private Bitmap enhancedImage = null;
	private Bitmap fullFrameImage = null;
	private byte[] wsqData = null;
	/**
	 * Replaced after NFIQ runs, carrying over any liveness confidence already stored on it; the
	 * liveness callback writes into whichever instance is current.
	 */
	private CaptureMetrics metrics = new CaptureMetrics();

	FingerprintCaptureTask(Context context) {
		configuration = null;
		this.context = context;
	}

	@Override
	protected Void doInBackground(byte[]... params) {
		return captureFingerprint(params);
	}

	@Override
	protected void onPostExecute(Void v) {
		deliverResult(v);
	}

	void configure(OnyxConfiguration config) {
		configuration = config;

		// With the live check off, the liveness gate is opened here, so success depends only on
		// the result and license path.
		if (!configuration.isUseOnyxLive()) {
			livenessPassed = true;
		}

		captureAnimationCallback = new CaptureAnimationCallbackUtil().createCaptureAnimationCallback(
				configuration.getActivityForRunningConfiguredOnyx());
		captureAnimationCallback.onCapturing(true);
	}

	void setErrorCallback(OnyxConfiguration.ErrorCallback errorCallback) {
		this.errorCallback = errorCallback;
	}

	/**
	 * Tells deliverResult to report a low-quality error rather than a generic capture failure;
	 * only checkQuality sets it.
	 */
	private boolean qualityTooLow = false;
	/**
	 * The last exception recorded by the background step; any non-null value makes deliverResult
	 * report an error instead of a result.
	 */
	private Exception error = null;
	private OnyxResult result;
	private TimingLogger timingLogger;

	/**
	 * AsyncTask.execute() is called with a single byte array of the JPEG image encoded bytes.
	 *
	 * @param data byte array of JPEG image encoded bytes.
	 */
	protected Void captureFingerprint(byte[]... data) {
		timingLogger = new TimingLogger("FingerprintCaptureTask", "doInBackground");

		Mat img;
		Mat resized;
		Size largeSize;
		FillProperties props;

		try {
			timingLogger.addSplit("licensing");
			img = decodeJpeg(data[0]);
			timingLogger.addSplit("jpegByteArrayToMat");

			// The full-frame copy is scaled by a factor on both axes and channel-swapped before
			// the main pipeline, so later steps still work on the unscaled decoded frame.
			if (configuration.isReturnFullFrameImage()) {
				final double scalefactor = configuration.getFullFrameScaleFactor();
				Mat scaled = new Mat();
				Imgproc.resize(img, scaled, new Size(), scalefactor, scalefactor, Imgproc.INTER_AREA);
				Imgproc.cvtColor(scaled, scaled, Imgproc.COLOR_BGR2RGB);
				storeFullFrame(scaled);
			}

			largeSize = new Size(320, 240);

			// The small working size follows the frame's orientation, so a portrait frame becomes
			// 240 wide by 320 high.
			if (img.size().width < img.size().height) {
				largeSize = new Size(240, 320);
			}

			resized = new Mat();
			Imgproc.resize(img, resized, largeSize);

			props = new FillProperties();
		} catch (Exception e) {
			error = e;
			// Without a decoded and resized frame no later step can run, so this failure ends the
			// task at once.
			return null;
		}

		// A failure while locating the finger is recorded, but processing still continues.
		double fromCenterToTip = 0.0;

		try {
			Finger finger = core.findFinger(resized, configuration.getFingerDetectMode());

			Point center = new Point(resized.cols()/2.0, resized.rows()/2.0);

			// The configured crop is mapped into the small frame's coordinates; for example a
			// 1920-wide frame, crop width 600 and factor 1.0 give 600 * 320 / 1920 = 100 pixels
			// wide, centered on the image center.
			Size boxSize = new Size( configuration.getCropFactor() * configuration.getCropSize().width * (largeSize.width/img.size().width),
                    configuration.getCropFactor() * configuration.getCropSize().height * (largeSize.height/img.size().height));

			Rect box = new Rect(	(int)(center.x-boxSize.width/2.0),
									(int)(center.y-boxSize.height/2.0),
									(int)(boxSize.width),
									(int)(boxSize.height));

			// Euclidean distance in small-frame pixels from the image center to the finger tip,
			// computed as the square root of the vector's dot product with itself.
			Point centerToTip = new Point(center.x - finger.tip().x, center.y - finger.tip().y);
			fromCenterToTip = Math.sqrt(centerToTip.dot(centerToTip));

			// If fill measurement fails, default properties are used so the metrics can still be
			// built.
			try {
				props = finger.getFillProperties(box);
			} catch (Exception e1) {
				Log.e("FingerprintCaptureTask", "Failed to get FillProperties", e1);
				props = new FillProperties();
			}

			Timber.d("props.heightRatio = " + props.getHeightRatio());
			Timber.d("props.overlapRatio = " + props.getOverlapRatio());
		} catch (Exception e) {
			// Because the error stays set, deliverResult reports a capture failure even when the
			// later steps succeed.
			error = e;
		}

		try {
			timingLogger.addSplit("fastRotate");

			Mat cropImage = cropImage(img);
			timingLogger.addSplit("resizeAndCrop");

			// The liveness image is taken before rotation and flipping, so the detector sees the
			// crop in camera orientation next to the whole frame.
			sendLivenessImage(cropImage, img);

			timingLogger.addSplit("imageLiveness");
			rotateImage(cropImage);
			timingLogger.addSplit("rotateImage");
			mirrorImage(cropImage);
			timingLogger.addSplit("createMirrorImage");


			// SEGMENT
			Mat segmented = new Mat();
			Mat segmentedMask = new Mat();
			// When segmenting, segmentedMask marks the finger area and is reused below to blank
			// everything outside it.
			if (configuration.isShouldSegment()) {
				core.segmentFinger(cropImage, segmented, segmentedMask);
			} else {
				segmented = cropImage;
			}

			Mat gray = new Mat();
			Imgproc.cvtColor(segmented, gray, Imgproc.COLOR_RGB2GRAY);
			timingLogger.addSplit("rgb2gray");

			// Inverts the grayscale values in place before preprocessing.
			invertImage(gray);
			timingLogger.addSplit("invertImage");

			Mat preprocessed = new Mat();
			double slope = core.preprocessFingerprint(gray, preprocessed);

			Mat mask;
			// Copying through the segment mask onto a zero image leaves background pixels at 0, so
			// NFIQ, the processed image, WSQ and the template only see the finger area.
			if (configuration.isShouldSegment()) {
				mask = Mat.zeros(preprocessed.size(), preprocessed.type());
				preprocessed.copyTo(mask, segmentedMask);
			} else {
				mask = preprocessed;
			}

			NfiqMetrics nfiqMetrics = core.computeNfiq(mask);
			timingLogger.addSplit("computeNfiq");
			metrics = new CaptureMetrics(nfiqMetrics, slope, props, fromCenterToTip, metrics.getLivenessConfidence());

			// Builds the outputs or throws; the exception is caught below and stored in error.
			checkQuality(cropImage, mask, nfiqMetrics);
			timingLogger.dumpToLog();
			Timber.d("NFIQ score is: " + nfiqMetrics.getNfiqScore());

			img.release();
			cropImage.release();
			gray.release();
			segmented.release();
			segmentedMask.release();
			preprocessed.release();
			mask.release();
			System.gc();
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	/**
	 * Places the two inputs side by side at 224 by 224 each, giving a 448 by 224 bitmap, and
	 * passes it to the liveness detector; it does nothing when the live check is off.
	 */
	private void sendLivenessImage(Mat original, Mat processed) {
		if (configuration.isUseOnyxLive()) {
			Mat resizedOriginal = new Mat();
			Mat resizedProcessed = new Mat();
			Mat combined = new Mat();
			Imgproc.resize(original, resizedOriginal, new Size(224,224),0,0,Imgproc.INTER_AREA);
			Imgproc.cvtColor(resizedOriginal,resizedOriginal,Imgproc.COLOR_BGR2RGB);
			Imgproc.resize(processed, resizedProcessed, new Size(224,224),0,0,Imgproc.INTER_AREA);
			Imgproc.cvtColor(resizedProcessed,resizedProcessed,Imgproc.COLOR_BGR2RGB);
			List<Mat> input = Arrays.asList(resizedOriginal, resizedProcessed);
			Core.hconcat(input,combined);

			Bitmap livenessBitmap = Bitmap.createBitmap(
					(int) combined.size().width,
					(int) combined.size().height,
					Bitmap.Config.ARGB_8888);

			Utils.matToBitmap(combined, livenessBitmap);
			resizedOriginal.release();
			resizedProcessed.release();
			combined.release();
			checkLiveness(livenessBitmap);
		}
	}

	/**
	 * NFIQ scores run from 1 (best) upward, so a score of 5 still passes and anything above 5
	 * marks the capture too low quality.
	 */
	private void checkQuality(Mat img, Mat preprocessed, NfiqMetrics nfiqMetrics) throws Exception {
		final int qualityThreshold = 5;

		if (nfiqMetrics.getNfiqScore() <= qualityThreshold) {
			generateOutputs(img, preprocessed, nfiqMetrics);
		} else {
			qualityTooLow = true;
			throw new Exception(context.getString(R.string.image_is_too_low_quality));
		}
	}

	private void storeFullFrame(Mat mat) {
		fullFrameImage = Bitmap.createBitmap(
				(int) mat.size().width,
				(int) mat.size().height,
				Bitmap.Config.ARGB_8888);

		Utils.matToBitmap(mat, fullFrameImage);
	}

	/**
	 * The raw image is the rotated, flipped crop, while the processed image, WSQ and template are
	 * built from the masked preprocessed image.
	 */
	private void generateOutputs(Mat img, Mat preprocessed, NfiqMetrics nfiqMetrics) throws Exception {
		if (configuration.isReturnRawImage()) {
			rawImage = Bitmap.createBitmap(
					(int) img.size().width,
					(int) img.size().height,
					Bitmap.Config.ARGB_8888);

			Utils.matToBitmap(img, rawImage);
			timingLogger.addSplit("toRawBitmap");
		}

		if (configuration.isReturnProcessedImage()) {
			processedImage = Bitmap.createBitmap(
					(int) preprocessed.size().width,
					(int) preprocessed.size().height,
					Bitmap.Config.ARGB_8888);

			Utils.matToBitmap(preprocessed, processedImage);
			timingLogger.addSplit("toPreprocessedBitmap");
		}

		if (configuration.isReturnWSQ()) {
			wsqData = core.matToWsq(preprocessed);
			timingLogger.addSplit("toWsq");
		}

		// These stay empty unless the enhanced image is requested, which is why the template only
		// uses them in that case.
		Mat enhanced = new Mat();
		Mat enhancedMask = new Mat();

		if (configuration.isReturnEnhancedImage()) {
			core.enhanceFingerprint(preprocessed, enhanced, enhancedMask);

			enhancedImage = Bitmap.createBitmap(
					(int) enhanced.size().width,
					(int) enhanced.size().height,
					Bitmap.Config.ARGB_8888);

			Utils.matToBitmap(enhanced, enhancedImage);
			timingLogger.addSplit("toEnhancedBitmap");
		}

		// With an enhanced image the template uses the enhanced print and its mask; otherwise it
		// falls back to the preprocessed image alone, in ISO or default form either way.
		if (configuration.isReturnFingerprintTemplate()) {
			if (configuration.isReturnEnhancedImage()) {
				if (configuration.isShouldConvertToISOTemplate()) {
					fingerprintTemplate = core.generateIsoFingerprintTemplate(enhanced, enhancedMask);
				} else {
					fingerprintTemplate = core.generateFingerprintTemplate(enhanced, enhancedMask);
				}
			} else {
				if (configuration.isShouldConvertToISOTemplate()) {
					fingerprintTemplate = core.generateIsoFingerprintTemplate(preprocessed);
				} else {
					fingerprintTemplate = core.generateFingerprintTemplate(preprocessed);
				}
			}

			// Set NFIQ score.
			fingerprintTemplate.setNfiqScore(nfiqMetrics.getNfiqScore());
			timingLogger.addSplit("toFingerprintTemplate");
		}

		enhanced.release();
		enhancedMask.release();
	}

	private Mat cropImage(Mat img) {
		if (configuration.isWholeFingerCrop()) {
			return Util.wholeFingerCrop(img);
		} else {
			return Util.resizeAndCrop(img, configuration.getCropSize(), configuration.getCropFactor());
		}
	}

	private Mat decodeJpeg(byte[] data) {
		return Util.jpegByteArrayToMat(data);
	}

	/**
	 * Rotation returns a new Mat, which is copied back into the caller's Mat so the same reference
	 * keeps the rotated pixels.
	 */
	private void rotateImage(Mat img) {
		if (configuration.getImageRotation() != 0) {
			Mat rotated = Util.fastRotate(img, configuration.getImageRotation());
			rotated.copyTo(img);
		}
	}

	private void invertImage(Mat img) {
		Core.bitwise_not(img, img);
	}

	/**
	 * Flips the image around the x-axis.
	 */
	private void mirrorImage(Mat img) {
		// Flip code 0 mirrors top to bottom, in place.
		Core.flip(img, img, 0);
	}

	/**
	 * Runs on the UI thread after the background step; on success it only assembles the result,
	 * and delivery waits for the license and liveness gates.
	 */
	protected void deliverResult(Void aVoid) {

		if (error != null) {
			String errorMsg = error.getMessage();

			if (qualityTooLow) {
				OnyxError onyxError =
						new OnyxError(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_TOO_LOW_QUALITY,
								errorMsg,
								error);

				errorCallback.onError(onyxError);
			} else {
				OnyxError onyxError =
						new OnyxError(OnyxConfiguration.ErrorCallback.Error.FINGERPRINT_CAPTURE_FAILURE,
								errorMsg,
								error);

				errorCallback.onError(onyxError);
			}
		} else {
			result = new OnyxResult();

			// Stops the capture animation through the configuration's callback, not through the
			// one created in configure.
			if (configuration.getCaptureAnimationCallback() != null) {
				configuration.getCaptureAnimationCallback().onCapturing(false);
			}

			if (configuration.isReturnRawImage()) {
				result.setRawFingerprintImage(rawImage);
			}

			if (configuration.isReturnProcessedImage()) {
				result.setProcessedFingerprintImage(processedImage);
			}

			if (configuration.isReturnFullFrameImage()) {
				result.setFullFrameImage(fullFrameImage);
			}

			if (configuration.isReturnEnhancedImage()) {
				result.setEnhancedFingerprintImage(enhancedImage);
			}

			if (configuration.isReturnWSQ()) {
				result.setWsqData(wsqData);
			}

			if (configuration.isReturnFingerprintTemplate()) {
				result.setFingerprintTemplate(fingerprintTemplate);
			}

			// Either waits for the license sync callback or goes straight to the readiness check.
			verifyLicenseAndFinish();
		}
	}

	/**
	 * Volatile so a write from the liveness callback is seen by any thread that later checks
	 * readiness.
	 */
	private volatile boolean livenessPassed = false;

	private void checkLiveness(Bitmap livenessBitmap) {
		LivenessDetector livenessDetector = new LivenessDetector(this);
		livenessDetector.detect(context, livenessBitmap);
	}

	private void verifyLicenseAndFinish() {
		if (isLicenseValid()) {
			requestLicenseSync();
		} else {
			deliverIfReady();
		}
	}

	/**
	 * True when the license is activated, in trial or offline; only then is a sync requested
	 * before delivery.
	 */
	private boolean isLicenseValid() {
		LicenseChecker licenseChecker = new LicenseChecker();
		return licenseChecker.isActivated(context) ||
				licenseChecker.isTrial(context) ||
				licenseChecker.isOffline(context);
	}

	private void requestLicenseSync() {
		LicenseSynchronizer licenseSynchronizer = new LicenseSynchronizer(this);
		licenseSynchronizer.synchronize(context, configuration.getLicenseKey());
	}

	@Override
	public void onLicenseChecked(boolean success, String message) {
		if (!success) {
			OnyxError onyxError =
					new OnyxError(OnyxConfiguration.ErrorCallback.Error.LICENSING_FAILURE,
							context.getString(R.string.license_needs_synchronization),
							error);

			errorCallback.onError(onyxError);
		} else {
			deliverIfReady();
		}
	}

	/**
	 * A score of -1.0 signals failed detection and raises a liveness error; any other value opens
	 * the gate and is stored as confidence.
	 */
	@Override
	public void onLivenessScore(double score) {
		if (score != -1.0) {
			livenessPassed = true;
			Log.i("FingerprintCaptureTask", "Live finger with " +
					String.format("%.1f", (score * 100.0)) +
					"% confidence.");

			metrics.setLivenessConfidence(score);
			deliverIfReady();
		} else {
			OnyxError onyxError =
					new OnyxError(OnyxConfiguration.ErrorCallback.Error.LIVENESS_FAILURE,
							context.getString(R.string.liveness_detection_failed),
							error);

			errorCallback.onError(onyxError);
		}
	}

	/**
	 * Called from both the liveness and license paths, so whichever runs once the gate is open can
	 * deliver.
	 */
	private void deliverIfReady() {
		if (livenessPassed) {
			notifyOnyxSuccess();
		}
	}

	private void notifyOnyxSuccess() {
		// A liveness score arriving before deliverResult has built the result delivers nothing
		// here; delivery then comes from the license path.
		if (result != null &&
				configuration.getConfiguredOnyx() != null) {
			recordLicenseUse();
			result.setMetrics(metrics);
			configuration.getConfiguredOnyx().onOnyxSuccess(result);
		}
	}

	/**
	 * Records one use of the license each time a success is delivered.
	 */
	private void recordLicenseUse() {
		LicenseChecker licenseChecker = new LicenseChecker();
		licenseChecker.recordUse(context);
	}

}
