// Replacement for BurstLinker's native GIF encoder (not served): the frames go to
// animated-gif-lib's AnimatedGifEncoder. Its own colour quantizer is used, so the quantizer and
// dither arguments are not read, and frames are drawn at 0,0.
package com.bilibili.burstlinker;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.File;

public class BurstLinker {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();

    /**
     * Starts an endlessly repeating GIF of the given size at the path.
     */
    public void init(int width, int height, String path, int threadCount) {
        // threadCount is not read either; every frame is encoded on the calling thread.
        new File(path).getParentFile().mkdirs();
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        if (!encoder.start(path)) {
            throw new IllegalStateException("Cannot write " + path);
        }
    }

    /**
     * Adds the bitmap as the next frame, shown for delayMs.
     */
    public void connect(Bitmap bitmap, int quantizer, int dither, int left, int top, int delayMs) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(0, 0, width, height, pixels, 0, width);
        encoder.setDelay(delayMs);
        encoder.addFrame(frame);
    }

    /**
     * Finishes and closes the file.
     */
    public void release() {
        encoder.finish();
    }
}
