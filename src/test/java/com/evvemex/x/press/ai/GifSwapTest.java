/*
 * Starts the GIF screen with the user's face already given. One test checks that a swipe writes an
 * animated GIF to GIF_TMP_IMAGE_PATH and shows it. The other checks that successive swipes step
 * through the faces templates and wrap around. Progress and the order of templates are read back
 * from the screen's log lines.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evvemex.x.press.ai.consts.AppConst;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GIF screen: each swipe swaps the user's face into every frame of the next template GIF.
 */
@RunWith(RobolectricTestRunner.class)
public class GifSwapTest {

    private DeepGifActivity screen;

    @Before
    public void setUp() {
        Screens.reset();
        screen = Screens.startWithFace(R.id.gif);
    }

    @Test
    public void swipeWritesAndShowsAGifOfSwappedFrames() throws Exception {
        Screens.swipeAndWait(screen, 300);
        ImageView output = screen.findViewById(R.id.img_output);
        Screens.waitFor(() -> output.getDrawable() instanceof GifDrawable);
        // Glide decodes the shown file as an animation of three frames.
        assertEquals(3, ((GifDrawable) output.getDrawable()).getFrameCount());
        // Each frame keeps a 300 ms delay. gifDelays turns the GIF's hundredths of a second into
        // milliseconds.
        assertEquals(Arrays.asList(300, 300, 300), Screens.gifDelays(AppConst.GIF_TMP_IMAGE_PATH));
        // Expects one progress line per frame, and at least one line carrying the final ::100.
        assertEquals(3, Screens.logged("progress -"));
        assertTrue(Screens.logged("::100") > 0);
    }

    @Test
    public void swipesWrapWithinTheCategory() {
        for (float dx : new float[]{300, 300, 300, -300}) {
            Screens.swipeAndWait(screen, dx);
        }
        // Right, right, right gives 1, 2, then 0 after wrapping. The last left swipe steps back
        // from 0 to 2. The regex keeps only the file number.
        assertEquals(Arrays.asList("1", "2", "0", "2"), Screens.loadedPaths().stream()
                .map(path -> path.replaceAll(".*/(\\d+)\\.gif", "$1")).collect(java.util.stream.Collectors.toList()));
    }
}
