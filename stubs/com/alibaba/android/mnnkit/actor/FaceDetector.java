// Stand-in for MNN Kit's neural face detector (not served, and no served package finds 106-point
// faces): OpenCV's cascade classifier with Debian's LBP frontal face cascade (package opencv-data)
// finds the faces, and each face's 106 key points are laid clockwise from the top on an ellipse
// inside its rect.
package com.alibaba.android.mnnkit.actor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {

    private static final String CASCADE = "/usr/share/opencv4/lbpcascades/lbpcascade_frontalface_improved.xml";
    private static final int KEY_POINTS = 106;
    // The ellipse's radii, as a share of the rect's width and height.
    private static final double RADIUS = 0.45;
    private final CascadeClassifier classifier = new CascadeClassifier(CASCADE);

    /**
     * One report a face found in the bitmap; none gives an empty array.
     */
    public FaceDetectionReport[] inference(Bitmap bitmap) {
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        MatOfRect faces = new MatOfRect();
        classifier.detectMultiScale(gray, faces, 1.1, 3, 0, new Size(24, 24), new Size());

        org.opencv.core.Rect[] found = faces.toArray();
        FaceDetectionReport[] reports = new FaceDetectionReport[found.length];
        for (int i = 0; i < found.length; i++) {
            org.opencv.core.Rect face = found[i];
            FaceDetectionReport report = new FaceDetectionReport();
            report.rect = new Rect(face.x, face.y, face.x + face.width, face.y + face.height);
            report.keyPoints = new float[KEY_POINTS * 2];
            for (int j = 0; j < KEY_POINTS; j++) {
                // Point 53 is at angle π, the rect's bottom centre (y + 0.95h); these points
                // follow no real facial features.
                double angle = 2 * Math.PI * j / KEY_POINTS;
                report.keyPoints[2 * j] = (float) (face.x + face.width * (0.5 + RADIUS * Math.sin(angle)));
                report.keyPoints[2 * j + 1] = (float) (face.y + face.height * (0.5 - RADIUS * Math.cos(angle)));
            }
            reports[i] = report;
        }
        return reports;
    }
}
