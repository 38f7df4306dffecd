/*
 * Checks two flows. The wizard overlay on the GIF screen comes back at each start until its "do
 * not show again" button is used. The back button on the photo screen opens an alert dialog whose
 * negative button keeps the screen open and whose positive button finishes it.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WizardAndBackTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    /**
     * Starts a new DeepGifActivity on each call, so every call is a fresh visit.
     */
    private static View wizard() {
        return Screens.<DeepGifActivity>start(R.id.gif, 1, false).findViewById(R.id.wizardDialog);
    }

    /** OK hides the wizard for this visit only; "do not show again" is remembered. */
    @Test
    public void wizardShowsUntilDoNotShowAgain() {
        View wizard = wizard();
        assertEquals(View.VISIBLE, wizard.getVisibility());
        wizard.findViewById(R.id.wizardOk).performClick();
        assertEquals(View.GONE, wizard.getVisibility());

        wizard = wizard();
        assertEquals(View.VISIBLE, wizard.getVisibility());
        wizard.findViewById(R.id.wizardNot).performClick();
        assertEquals(View.GONE, wizard.getVisibility());

        // A third start finds the wizard already hidden, so the choice lasted beyond that screen.
        assertEquals(View.GONE, wizard().getVisibility());
    }

    @Test
    public void backAsksFirst() {
        DeepPhotoActivity screen = Screens.start(R.id.photo, 1, false);
        screen.findViewById(R.id.back).performClick();
        // The latest dialog is the one that back has just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(screen.isFinishing());
    }
}
