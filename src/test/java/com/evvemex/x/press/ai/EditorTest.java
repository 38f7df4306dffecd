/*
 * Drives DeepEditorActivity from the launcher. The user's face comes in as the target from the
 * gallery, a second picture as the source, and the tests check what make and save produce. The
 * still tests compare the saved PNG with the source scaled down as the editor scales it. Pixels
 * must change inside the detected face and stay identical above it. The bottom band changes only
 * when no subscription is active. The GIF tests count the frames written and check that back is
 * refused until the progress view hides.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.evvemex.x.press.ai.consts.AppConst;
import com.evvemex.x.press.ai.consts.Session;
import com.payment.api.NativeBillingClientManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor: the target picture's face goes onto the source picture, a still or every frame of
 * a GIF.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * A template GIF of the faces category, used as the source in GIF mode. The GIF test expects
     * one output frame per frame of it.
     */
    private static final File SOURCE_GIF = new File("src/main/assets/gif/faces/0.gif");
    private File sourcePicture;
    private Bitmap source;

    @Before
    public void setUp() {
        Screens.reset();
        Bitmap template = Screens.decode("src/main/assets/img/faces/2.jpg");
        // Scaling to 640 by 640 and saving as a JPEG makes the template reach the editor as a
        // gallery file rather than an asset.
        sourcePicture = Screens.save(Bitmap.createScaledBitmap(template, 640, 640, true));
        // The editor halves a gallery picture, as this does.
        Bitmap picked = Screens.decode(sourcePicture.getPath());
        // Decoding the saved JPEG again picks up its compression loss, so this reference starts
        // from the same pixels the editor reads.
        source = Bitmap.createScaledBitmap(picked, 320, 320, true);
    }

    private DeepEditorActivity startWith(int button, File sourceFile) {
        // Category 0 is Trending and the camera box stays unchecked, so both pictures are answered
        // as gallery picks with request code 256.
        DeepEditorActivity screen = Screens.start(button, 0, false);
        // The first request the editor makes is for the face, the target. The second comes only
        // after the source wrapper is tapped.
        Screens.answer(screen, 256, Screens.FACE);
        screen.findViewById(R.id.sourceImgWrapper).performClick();
        Screens.answer(screen, 256, sourceFile);
        return screen;
    }

    private Bitmap makeAndSave(DeepEditorActivity screen) {
        screen.findViewById(R.id.make).performClick();
        // For a still, one idle of the main looper is enough for make to finish before save is
        // tapped.
        Screens.idle();
        screen.findViewById(R.id.save).performClick();
        Intent publish = shadowOf(screen).getNextStartedActivity();
        // Save hands TMP_IMAGE_PATH to the next screen, so the PNG read back from there is the
        // saved result.
        assertEquals(AppConst.TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));
        return Screens.decode(AppConst.TMP_IMAGE_PATH);
    }

    private void saveIsRefused(DeepEditorActivity screen) {
        screen.findViewById(R.id.save).performClick();
        assertEquals("Please generate deep fake photo first !", Screens.lastToast());
        // Before make, save must only toast and must start no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void makePutsTheTargetFaceOntoTheSourceAndSaveStampsIt() {
        DeepEditorActivity screen = startWith(R.id.editor_still, sourcePicture);
        saveIsRefused(screen);
        Bitmap result = makeAndSave(screen);
        // The result keeps the source's 320 by 320 size.
        assertEquals(source.getWidth(), result.getWidth());
        assertEquals(source.getHeight(), result.getHeight());
        Rect face = Screens.face(source);
        // The mean change per channel inside the face rect, which the detector finds on the
        // source, must be above 2.
        assertTrue(Screens.diff(source, result, face) > 2);
        // Everything above the face must be identical, with a mean difference of exactly 0.
        assertEquals(0, Screens.diff(source, result, new Rect(0, 0, 320, face.top)), 0);
        // For a 320-high picture, doStampOn's band is max(12, 32) = 32 rows, 288 to 320, so this
        // rect lies inside it and must change by more than 20.
        assertTrue(Screens.diff(source, result, new Rect(0, 300, 320, 320)) > 20);
    }

    @Test
    public void subscriberSavesWithoutAStamp() throws Exception {
        DeepEditorActivity screen = startWith(R.id.editor_still, sourcePicture);
        // Puts a purchase of sub_month6, made today, into NativeBillingClientManager so the
        // subscribe flow can find it.
        NativeBillingClientManager.addPurchase(Screens.purchase("sub_month6", 0));
        screen.selectPriceModel(screen.findViewById(R.id.subs_price3));
        screen.findViewById(R.id.subs_btn).performClick();
        Screens.idle();
        // The purchase must have made the session a subscriber before make runs.
        assertTrue(Session.SUB_MONTH_ACTIVE);
        Bitmap result = makeAndSave(screen);
        // With the subscription active, the bottom rows stay identical to the source.
        assertEquals(0, Screens.diff(source, result, new Rect(0, 300, 320, 320)), 0);
    }

    private DeepEditorActivity startGif() {
        DeepEditorActivity screen = startWith(R.id.editor_gif, SOURCE_GIF);
        // Waits for the editor's log line reporting one decoded source GIF, because the GIF loads
        // in the background.
        Screens.waitFor(() -> Screens.logged("gifBitmaps size") == 1);
        return screen;
    }

    @Test
    public void makeInGifModeWritesOneFramePerSourceFrame() throws Exception {
        DeepEditorActivity screen = startGif();
        // Save is refused in GIF mode too until make has run.
        saveIsRefused(screen);
        screen.findViewById(R.id.make).performClick();
        View progress = screen.findViewById(R.id.progressDialog);
        // The progress view hiding marks the end of the frame work.
        Screens.waitFor(() -> progress.getVisibility() == View.GONE);
        // One delay per frame, so the written GIF has three frames.
        assertEquals(3, Screens.gifDelays(AppConst.GIF_TMP_IMAGE_PATH).size());
    }

    @Test
    public void backIsRefusedWhileAGifIsMade() {
        DeepEditorActivity screen = startGif();
        screen.findViewById(R.id.make).performClick();
        // Back while the GIF is still being made must only toast and show no dialog.
        screen.onBackPressed();
        Screens.idle();
        assertTrue(ShadowToast.showedToast("Please wait till AI process end !"));
        assertNull(ShadowDialog.getLatestDialog());
        View progress = screen.findViewById(R.id.progressDialog);
        Screens.waitFor(() -> progress.getVisibility() == View.GONE);
        // Once the work has ended, back shows a dialog and the activity is not finishing while the
        // dialog waits for an answer.
        screen.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
