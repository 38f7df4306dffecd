/*
 * Bitmap helpers for the way from a picked file or asset to a saved result. They decode assets,
 * scale to a longest side of DEFAULT_MAX_SIDE, turn photos upright by their EXIF tag, write PNG
 * files and place two bitmaps side by side. Methods that return a bitmap return a new one or the
 * one they were given, and none of them draws on its input. I/O failures are logged under TAG
 * rather than thrown, so callers see null, an unrotated bitmap or a missing file instead of an
 * exception.
 */
package com.evvemex.x.press.ai.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapCustomUtils {

    private static final String TAG = "BitmapCustomUtils";
    // Longest side of GIF frames and camera photos: large enough for the face detector, small
    // enough to swap every frame of a GIF quickly.
    public static final int DEFAULT_MAX_SIDE = 480;

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        try (InputStream inputStream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A missing asset gives null here, and BitmapFactory can also return null for data it
            // cannot decode, so callers must check.
            return null;
        }
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        // Makes the longer side 480 and keeps the aspect ratio, enlarging small pictures as well.
        // Example: 1600 by 1200 gives scale 0.3, so 480 by 360. 400 by 300 gives scale 1.2, also
        // 480 by 360.
        float scale = (float) DEFAULT_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return getResizedBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the file it was read from.
     */
    public static Bitmap checkImageRotation(String path, Bitmap bitmap) {
        int degrees = 0;
        try {
            // Only the three plain rotations set degrees. Mirrored orientations, a missing tag and
            // an unreadable file all leave it at 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // The same object comes back when no turn is needed, so callers cannot count on getting a
        // copy.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Example: a 1200 by 1600 bitmap tagged ROTATE_90 comes back 1600 by 1200, turned
        // clockwise. Filtering smooths the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        // Creates the folder before the stream opens, since FileOutputStream needs it. PNG is
        // lossless, so the quality argument of 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The target at x 0 and the source at x = the target's width, as tall as the taller of the two.
     */
    public static Bitmap mergeBitmap(Bitmap target, Bitmap source) {
        // Example: a 300 by 400 target and a 200 by 500 source give 500 by 500. The 100 rows under
        // the target stay transparent, because a new ARGB_8888 bitmap starts with every pixel
        // zero.
        Bitmap merged = Bitmap.createBitmap(target.getWidth() + source.getWidth(),
                Math.max(target.getHeight(), source.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(target, 0, 0, null);
        canvas.drawBitmap(source, target.getWidth(), 0, null);
        return merged;
    }
}
