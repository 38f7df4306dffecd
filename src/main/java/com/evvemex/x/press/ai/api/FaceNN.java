package com.evvemex.x.press.ai.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

/**
 * faceDetector stays null until initialize runs, so call initialize before getDetectionReport.
 */
public class FaceNN {

    private FaceDetector faceDetector;

    public void initialize(Context context) {
        faceDetector = new FaceDetector();
    }

    /**
     * One report a face, each with its rect and 106 key points as 212 floats; no face gives an
     * empty array.
     */
    public FaceDetectionReport[] getDetectionReport(Bitmap bitmap) {
        return faceDetector.inference(bitmap);
    }
}
