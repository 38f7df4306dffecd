// Stand-in for MNN Kit's face report (not served): the face's rect and its 106 key points as
// 212 floats, x and y in turn.
package com.alibaba.android.mnnkit.entity;

import android.graphics.Rect;

public class FaceDetectionReport {

    public Rect rect;
    public float[] keyPoints;
}
