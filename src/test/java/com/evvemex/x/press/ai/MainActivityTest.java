/*
 * Starts MainActivity from the package's launch intent and clicks its buttons in one sequence.
 * After each click it checks which screen was started and the static values that screen will read.
 * MainActivity writes Session.CATEGORY_ID, Session.EDIT_TYPE and every screen's INPUT_SOURCE
 * before it starts a screen. The assertions therefore read those statics directly, and the order
 * of clicks matters because each one builds on the settings left by the last.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evvemex.x.press.ai.consts.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher intent opens MainActivity, whose buttons open the screens with the
 * category and input source chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void launcherOpensEachScreenWithTheChosenCategoryAndSource() {
        MainActivity main = Screens.launcher();
        Spinner category = main.findViewById(R.id.category);
        CheckBox camera = main.findViewById(R.id.camera);
        // Position 0 is the Trending string, then comes the folder name of each IMG_MENUS entry.
        assertEquals("Trending", category.getItemAtPosition(0));
        assertEquals("faces", category.getItemAtPosition(1));

        main.findViewById(R.id.photo).performClick();
        assertOpened(main, DeepPhotoActivity.class);
        // Trending becomes -1, because start subtracts one from the spinner position.
        assertEquals(-1, Session.CATEGORY_ID);
        assertEquals(256, DeepPhotoActivity.INPUT_SOURCE);

        category.setSelection(1);
        camera.setChecked(true);
        main.findViewById(R.id.gif).performClick();
        assertOpened(main, DeepGifActivity.class);
        // Spinner position 1 becomes index 0, the first IMG_MENUS entry.
        assertEquals(0, Session.CATEGORY_ID);
        // A checked box changes INPUT_SOURCE on all three screens, not only on the one opened.
        assertEquals(258, DeepPhotoActivity.INPUT_SOURCE);
        assertEquals(258, DeepGifActivity.INPUT_SOURCE);
        assertEquals(258, DeepEditorActivity.INPUT_SOURCE);

        main.findViewById(R.id.editor_gif).performClick();
        assertOpened(main, DeepEditorActivity.class);
        // The GIF editor button sets EDIT_TYPE to 1 before the editor starts.
        assertEquals(1, Session.EDIT_TYPE);

        camera.setChecked(false);
        main.findViewById(R.id.editor_still).performClick();
        assertOpened(main, DeepEditorActivity.class);
        assertEquals(0, Session.EDIT_TYPE);
        // Unchecking the box returns the value to 256 at the next click.
        assertEquals(256, DeepEditorActivity.INPUT_SOURCE);
    }

    private static void assertOpened(MainActivity main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only the component class name is compared, since MainActivity starts each screen with a
        // plain intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
