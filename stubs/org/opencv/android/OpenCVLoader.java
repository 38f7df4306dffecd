// Replacement for OpenCVLoader of OpenCV's Android SDK (not served): loads the natives that
// org.openpnp:opencv carries for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
