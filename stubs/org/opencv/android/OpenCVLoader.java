// Stand-in for OpenCV's Android-only OpenCVLoader: on the JVM the natives come
// from org.openpnp:opencv, loaded with nu.pattern.OpenCV.loadLocally().
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the OpenCV natives; false if that fails. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
