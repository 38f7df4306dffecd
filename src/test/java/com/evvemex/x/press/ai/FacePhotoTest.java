/*
 * Covers the face photo the screens ask for when none is saved at AppConst.DEFAULT_IMAGE_PATH.
 * Each test starts a screen from the launcher with category 1, answers its gallery or camera
 * request with a file, then checks the toast and the saved file. Gallery faces are expected 400
 * wide. Camera faces are expected 480 wide after EXIF rotation and scaling. A picture without a
 * face, or a file that is no picture, must leave nothing saved.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.evvemex.x.press.ai.consts.AppConst;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's face photo: taken from the gallery or the camera on the first visit, refused without
 * a face, reused on later visits.
 */
@RunWith(RobolectricTestRunner.class)
public class FacePhotoTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void galleryPhotoWithAFaceIsSavedAndReused() {
        DeepPhotoActivity screen = Screens.start(R.id.photo, 1, false);
        Screens.answer(screen, 256, Screens.FACE);
        Bitmap saved = Screens.decode(AppConst.DEFAULT_IMAGE_PATH);
        // Gallery faces are expected 400 wide, while the camera tests below expect 480.
        assertEquals(400, saved.getWidth());

        DeepGifActivity next = Screens.start(R.id.gif, 1, false);
        // With a face already saved, the GIF screen starts no picker at all.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void pictureWithoutAFaceIsRefusedAndThePickerOpensAgain() {
        DeepEditorActivity screen = Screens.start(R.id.editor_still, 1, false);
        Screens.answer(screen, 256, Screens.plainPicture());
        assertEquals("Face is not be detected !", Screens.lastToast());
        assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        // The screen must have opened the picker again after refusing. Otherwise answer would find
        // no request and fail.
        Screens.answer(screen, 256, Screens.FACE);
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
    }

    /** A file that is no picture: each screen stays open and keeps no face photo. */
    @Test
    public void fileThatIsNoPictureIsIgnored() throws Exception {
        File text = File.createTempFile("pick", ".jpg");
        // Bytes under a .jpg name that BitmapFactory cannot decode.
        Files.write(text.toPath(), "no picture".getBytes());
        for (int button : new int[]{R.id.photo, R.id.gif, R.id.editor_still}) {
            Activity screen = Screens.start(button, 1, false);
            Screens.answer(screen, 256, text);
            assertFalse(screen.isFinishing());
            assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        }
    }

    @Test
    public void cameraPhotoBecomesTheFaceOnTheGifScreen() {
        DeepGifActivity screen = Screens.start(R.id.gif, 1, true);
        // The checked box makes the screen use request code 258, which answer fulfils by writing
        // to the EXTRA_OUTPUT file.
        Screens.answer(screen, 258, Screens.plainPicture());
        assertEquals("Face is not be detected !", Screens.lastToast());
        Screens.answer(screen, 258, Screens.FACE);
        // The camera path scales the face to DEFAULT_MAX_SIDE, 480 wide here.
        assertEquals(480, Screens.decode(AppConst.DEFAULT_IMAGE_PATH).getWidth());
    }

    /** A photo the camera took sideways, with EXIF orientation 6, comes out upright. */
    @Test
    public void sidewaysCameraPhotoComesOutUpright() throws Exception {
        Bitmap upright = Screens.decode(Screens.FACE.getPath());
        // Crops a 1600 by 1200 landscape region starting 200 rows down, so face-large must be at
        // least 1600 wide and 1400 high.
        upright = Bitmap.createBitmap(upright, 0, 200, 1600, 1200);
        Matrix sideways = new Matrix();
        // -90 turns it counter-clockwise into 1200 by 1600. The ROTATE_90 tag below tells readers
        // to turn it back clockwise.
        sideways.postRotate(-90);
        File photo = Screens.save(Bitmap.createBitmap(upright, 0, 0, 1600, 1200, sideways, true));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // Writes the tag into the saved JPEG in place, which ExifInterface can do for JPEG files.
        exif.saveAttributes();

        DeepPhotoActivity screen = Screens.start(R.id.photo, 1, true);
        Screens.answer(screen, 258, photo);
        Bitmap saved = Screens.decode(AppConst.DEFAULT_IMAGE_PATH);
        // Undoing the rotation gives 1600 by 1200 again, and scaling by 0.3 gives 480 by 360.
        // Without the rotation the saved face would be 360 by 480.
        assertEquals(480, saved.getWidth());
        assertEquals(360, saved.getHeight());
    }
}
