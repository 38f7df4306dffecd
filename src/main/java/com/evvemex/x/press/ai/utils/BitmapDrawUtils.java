package com.evvemex.x.press.ai.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.IntBuffer;

public class BitmapDrawUtils {

    private static final String STAMP = "X Press AI";

    /**
     * Draws the stamp, a dark band with the app's name, across the bottom of the bitmap itself.
     * Canvas refuses immutable bitmaps, so it draws on a copy and copies the pixels back.
     */
    public static void doStampOn(Bitmap bitmap) {
        // The copy is mutable and ARGB_8888, so the Canvas can draw on it.
        Bitmap stamped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(stamped);
        // The band is a tenth of the height but never under 12 px: 32 px on a 320-high bitmap, 12
        // px on a 100-high one.
        int band = Math.max(12, stamped.getHeight() / 10);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, stamped.getHeight() - band, stamped.getWidth(), stamped.getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(band * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits a quarter band above the bottom, and the text is 0.7 band tall, so the
        // text fits inside the band.
        canvas.drawText(STAMP, stamped.getWidth() / 2f, stamped.getHeight() - band * 0.25f, paint);

        IntBuffer pixels = IntBuffer.allocate(stamped.getWidth() * stamped.getHeight());
        stamped.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer moves the position to the end. Without the rewind, nothing would be
        // read back.
        pixels.rewind();
        // The bitmap passed in must itself be mutable and ARGB_8888, because this writes four
        // bytes per pixel into it.
        bitmap.copyPixelsFromBuffer(pixels);
    }
}
