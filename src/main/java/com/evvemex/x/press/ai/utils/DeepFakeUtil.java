package com.evvemex.x.press.ai.utils;

import android.graphics.PointF;

public class DeepFakeUtil {

    // The 11 feature points of a 106-point face, spread evenly around the face outline the
    // detector gives.
    private static final int[] FEATURE_POINTS = {0, 10, 19, 29, 39, 48, 58, 67, 77, 87, 96};

    /**
     * Reads a flat x,y array: point j is (keyPoints[2j], keyPoints[2j+1]).
     */
    public static PointF[] convertPoints(float[] keyPoints) {
        // 212 floats give 106 points. With an odd length, the last value is dropped.
        PointF[] points = new PointF[keyPoints.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(keyPoints[2 * i], keyPoints[2 * i + 1]);
        }
        return points;
    }

    public static PointF[] getFeaturePoints(PointF[] points) {
        PointF[] featurePoints = new PointF[FEATURE_POINTS.length];
        for (int i = 0; i < FEATURE_POINTS.length; i++) {
            // points needs at least 97 entries, since 96 is the highest index. The result holds
            // the same PointF objects, not copies.
            featurePoints[i] = points[FEATURE_POINTS[i]];
        }
        return featurePoints;
    }
}
