// Replacement for the native face swapper (not served), on org.openpnp:opencv: each face is moved
// onto the other by the similarity transform between their points, masked by the convex hull of
// the points it lands on, and blended in with a feathered edge.
package com.pixeleyes.faceswap;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.Arrays;
import java.util.Collections;

public class IFaceSwapper {

    /**
     * out becomes image 2, of its size, with the face of image 1 (at points 1) put onto the face
     * of image 2 (at points 2). All arguments are addresses of the caller's Mats.
     */
    public static void deepFake(long img1Addr, long img2Addr, long outAddr, long points1Addr, long points2Addr) {
        Mat out = new Borrowed(img2Addr).clone();
        paste(new Borrowed(img1Addr), points(points1Addr), out, points(points2Addr), null);
        out.copyTo(new Borrowed(outAddr));
    }

    /**
     * The image holds two faces, in rects 0 and 1, at the first and the second half of the points;
     * each face is put onto the other, in place.
     */
    public static void swapFaces(long imgAddr, long rectsAddr, long pointsAddr) {
        Mat img = new Borrowed(imgAddr);
        MatOfRect rectMat = new MatOfRect();
        new Borrowed(rectsAddr).copyTo(rectMat);
        Rect[] rects = rectMat.toArray();
        Point[] points = points(pointsAddr);
        Point[] first = Arrays.copyOfRange(points, 0, points.length / 2);
        Point[] second = Arrays.copyOfRange(points, points.length / 2, points.length);
        Mat original = img.clone();
        paste(original, first, img, second, rects[1]);
        paste(original, second, img, first, rects[0]);
    }

    private static void paste(Mat src, Point[] from, Mat dst, Point[] to, Rect clip) {
        Mat transform = Calib3d.estimateAffinePartial2D(new MatOfPoint2f(from), new MatOfPoint2f(to));
        if (transform.empty()) {
            return;
        }
        Mat warped = new Mat();
        Imgproc.warpAffine(src, warped, transform, dst.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE);

        MatOfPoint landing = new MatOfPoint(to);
        MatOfInt hullIndices = new MatOfInt();
        Imgproc.convexHull(landing, hullIndices);
        int[] indices = hullIndices.toArray();
        Point[] hull = new Point[indices.length];
        for (int i = 0; i < hull.length; i++) {
            hull[i] = to[indices[i]];
        }
        Mat mask = Mat.zeros(dst.size(), CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, new MatOfPoint(hull), new Scalar(255));
        if (clip != null) {
            Mat inClip = Mat.zeros(dst.size(), CvType.CV_8UC1);
            Imgproc.rectangle(inClip, clip.tl(), clip.br(), new Scalar(255), -1);
            Core.bitwise_and(mask, inClip, mask);
        }
        // The edge fades out over a tenth of the face's size, inside the hull.
        int feather = Math.max(1, Imgproc.boundingRect(landing).width / 20);
        Imgproc.erode(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(2 * feather + 1, 2 * feather + 1)));
        Imgproc.GaussianBlur(mask, mask, new Size(4 * feather + 1, 4 * feather + 1), 0);

        Mat weight = new Mat();
        mask.convertTo(weight, CvType.CV_32F, 1 / 255.0);
        Mat alpha = new Mat();
        Core.merge(Collections.nCopies(dst.channels(), weight), alpha);
        Mat face = new Mat();
        Mat base = new Mat();
        warped.convertTo(face, CvType.CV_32F);
        dst.convertTo(base, CvType.CV_32F);
        Core.subtract(face, base, face);
        Core.multiply(face, alpha, face);
        Core.add(base, face, base);
        base.convertTo(dst, dst.type());
    }

    private static Point[] points(long addr) {
        MatOfPoint2f points = new MatOfPoint2f();
        new Borrowed(addr).copyTo(points);
        return points.toArray();
    }

    /**
     * A Mat over an address the caller owns: it is not freed when collected.
     */
    private static class Borrowed extends Mat {
        Borrowed(long addr) {
            super(addr);
        }

        /**
         * Mat's own finalize deletes the native Mat, which would free the caller's Mat under it.
         */
        @Override
        protected void finalize() {
        }
    }
}
