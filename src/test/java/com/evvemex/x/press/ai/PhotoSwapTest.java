/*
 * Starts the photo screen with the user's face and checks the chain from swap to save to publish.
 * Save is refused until a swipe has made a result. The saved PNG matches the template above and
 * below the detected face and differs inside it, and PublishActivity shows the same pixels. Two
 * more tests read the loaded template paths from the log. One checks the order of swipes within
 * the faces category. The other checks that Trending picks only known templates.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evvemex.x.press.ai.consts.AppConst;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The photo screen: each swipe swaps the user's face into the next template; save publishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSwapTest {

    private DeepPhotoActivity screen;

    @Before
    public void setUp() {
        Screens.reset();
        screen = Screens.startWithFace(R.id.photo);
    }

    @Test
    public void swipeSwapsTheFaceIntoTheTemplateAndSavePublishesIt() {
        screen.findViewById(R.id.save).performClick();
        assertEquals("Please generate deep fake photo first !", Screens.lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A right swipe from the start loads template 1, which is why the comparisons below decode
        // 1.jpg.
        Screens.swipeAndWait(screen, 300);
        screen.findViewById(R.id.save).performClick();
        Bitmap template = Screens.decode("src/main/assets/img/faces/1.jpg");
        Bitmap result = Screens.decode(AppConst.TMP_IMAGE_PATH);
        assertEquals(template.getWidth(), result.getWidth());
        assertEquals(template.getHeight(), result.getHeight());
        Rect face = Screens.face(template);
        // The face rect comes from the detector run on the template itself.
        assertTrue(Screens.diff(template, result, face) > 2);
        // Rows above the face must match exactly. Columns beside the face are not checked.
        assertEquals(0, Screens.diff(template, result, new Rect(0, 0, template.getWidth(), face.top)), 0);
        assertEquals(0, Screens.diff(template, result, new Rect(0, face.bottom, template.getWidth(), template.getHeight())), 0);

        Intent publish = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppConst.TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));
        // Builds PublishActivity from the intent the screen sent.
        PublishActivity published = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
        ImageView shown = published.findViewById(R.id.publish_img);
        // Glide loads in the background, so the test polls until a bitmap drawable is set.
        // PublishActivity skips both Glide caches, so the file is decoded fresh.
        Screens.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(result));
    }

    @Test
    public void swipesWrapWithinTheCategory() {
        for (float dx : new float[]{300, 300, 300, -300}) {
            Screens.swipeAndWait(screen, dx);
        }
        // Same wrap as on the GIF screen: 1, 2, 0, then back to 2.
        assertEquals(Arrays.asList("img/faces/1.jpg", "img/faces/2.jpg", "img/faces/0.jpg", "img/faces/2.jpg"),
                Screens.loadedPaths());
    }

    @Test
    public void trendingPicksATemplateOfACategory() {
        // Switches to Trending after the screen was started with the faces category.
        com.evvemex.x.press.ai.consts.Session.CATEGORY_ID = -1;
        for (int i = 0; i < 6; i++) {
            Screens.swipeAndWait(screen, -300);
        }
        assertEquals(6, Screens.loadedPaths().size());
        for (String path : Screens.loadedPaths()) {
            // Trending has only the faces category to choose from, so every path must be one of
            // its three templates.
            assertTrue(path, path.matches("img/faces/[0-2]\\.jpg"));
        }
    }
}
