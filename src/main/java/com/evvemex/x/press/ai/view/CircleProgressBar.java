/*
 * Draws a light grey full ring with an orange arc over it. setProgress stores the value and
 * invalidates the view. On every draw, onDraw works out the stroke width and ring bounds from the
 * current size, so the ring follows size changes without extra code.
 */
package com.evvemex.x.press.ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to its progress, 0 to 100.
 */
public class CircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * A percentage, and it is not clamped. Values over 100 draw a full circle and negative ones
     * sweep counter-clockwise.
     */
    private float progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(255, 152, 0));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, so a wide view still draws a ring that fits
        // its height.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // Insets the oval by a full stroke width, which keeps the stroke, centred on the oval's
        // edge, inside the view. A 200 by 200 view gives stroke 20 and a ring from 20 to 180.
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawOval(ring, trackPaint);
        // -90 starts the arc at twelve o'clock. Progress 25 sweeps 90 degrees, ending at three
        // o'clock.
        canvas.drawArc(ring, -90, 360 * progress / 100, false, progressPaint);
    }
}
