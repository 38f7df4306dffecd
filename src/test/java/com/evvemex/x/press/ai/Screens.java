/*
 * Starts screens as a user would, through MainActivity and its buttons. It answers the screens'
 * activity-for-result requests with real files, sends touch sequences, and reads results back from
 * files, log lines and GIF metadata. Screens hand work to other threads and to Glide, so waitFor
 * repeatedly idles the main looper and polls a condition. Tests call reset first because Session,
 * the INPUT_SOURCE fields and the files under MAIN_DIR outlive each test in the same process.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.billingclient.api.Purchase;
import com.evvemex.x.press.ai.api.FaceNN;
import com.evvemex.x.press.ai.consts.AppConst;
import com.evvemex.x.press.ai.consts.Session;
import com.payment.api.NativeBillingClientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does: from the launcher, through its pickers, by touch.
 */
final class Screens {

    /**
     * Copied from the test classpath to a temp file when the class loads, so pickers can be
     * answered with a file URI.
     */
    static final File FACE = resource("face-large.jpg");

    private Screens() {
    }

    /** A new install: no face photo, no result, a non-subscriber, no purchase in the store. */
    static void reset() {
        // Deletes the face, the results and the camera photo, so no screen finds a face from an
        // earlier test. Deleting a missing file only returns false.
        for (String path : new String[]{AppConst.DEFAULT_IMAGE_PATH, AppConst.TMP_IMAGE_PATH, AppConst.GIF_TMP_IMAGE_PATH, AppConst.CAMERA_TMP_IMAGE_PATH}) {
            new File(path).delete();
        }
        Session.SUB_MONTH_ACTIVE = false;
        Session.CONTENT_SRC = 0;
        Session.CATEGORY_ID = -1;
        Session.EDIT_TYPE = 0;
        // Clears purchases and default preferences as well, so nothing one test bought or stored
        // reaches the next.
        NativeBillingClientManager.clearPurchases();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // logged and loadedPaths scan every log line since the last clear, so each test counts
        // only its own.
        ShadowLog.clear();
    }

    static MainActivity launcher() {
        // Takes the launch intent from the manifest, as the device launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvemex.x.press.ai");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Chooses the category (0: Trending, i: IMG_MENUS[i - 1]) and the camera box on the launcher,
     * taps the button and starts the screen that it asks for.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(int button, int category, boolean camera) {
        MainActivity main = launcher();
        ((Spinner) main.findViewById(R.id.category)).setSelection(category);
        ((CheckBox) main.findViewById(R.id.camera)).setChecked(camera);
        // Robolectric records the start instead of opening the screen, so the screen is built
        // below from the recorded intent.
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        shadowOf(main).getNextStartedActivityForResult();
        try {
            // The cast is unchecked. A caller that expects the wrong screen type gets a
            // ClassCastException where it assigns the result.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen for the `faces` category and gives it the user's face from the gallery. */
    static <T extends Activity> T startWithFace(int button) {
        T screen = start(button, 1, false);
        answer(screen, 256, FACE);
        return screen;
    }

    /** A purchase of the product made the given days ago, as the billing store reports it. */
    static Purchase purchase(String product, long daysAgo) throws Exception {
        // Example: daysAgo 0 gives a purchase time of now, and 31 gives 31 days earlier.
        long time = System.currentTimeMillis() - Duration.ofDays(daysAgo).toMillis();
        // Builds the purchase from the two parts Purchase takes: a JSON string and a signature
        // string.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":1,\"purchaseTime\":" + time + "}", "signed-" + product);
    }

    /** Answers the picker or camera that the screen opened last with the given file. */
    static void answer(Activity activity, int requestCode, File picture) {
        // Takes the next recorded for-result start. Its request code must be the one the test
        // expects: 256 for the gallery, 258 for the camera.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // Also drops the next plain started-activity entry, so later checks see only newer starts.
        shadowOf(activity).getNextStartedActivity();
        Intent request = asked.intent;
        try {
            // A camera answer copies the file into the EXTRA_OUTPUT path and returns no data. A
            // gallery answer returns the file's URI as the result data.
            if (requestCode == 258) {
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Files.copy(picture.toPath(), new File(output.getPath()).toPath(), REPLACE_EXISTING);
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
            } else {
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Runs whatever the result handling posted to the main looper.
        idle();
    }

    /** A fling of dx pixels across the view: right when positive, left when negative. */
    static void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up 20 ms apart at y 200. A dx of 300 travels 300 pixels in 20 ms, about
        // 15000 pixels a second, well over OnSwipeTouchListener's thresholds of 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the worker threads and Glide have done what the condition says. */
    static void waitFor(BooleanSupplier condition) {
        // Fails after 60 seconds instead of hanging the test run.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Sleeping gives background threads time to work. The idle at the top of each pass
                // runs what they posted.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts log entries that contain the text, over all tags, not the number of times the
            // text occurs.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    /** The template paths that the swipes loaded, in order. */
    static List<String> loadedPaths() {
        List<String> paths = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Takes the text after "path :" up to the first whitespace, and at most one match per
            // message.
            Matcher m = Pattern.compile("path :(\\S+)").matcher(item.msg);
            if (m.find()) {
                paths.add(m.group(1));
            }
        }
        return paths;
    }

    /** Swipes and waits until the screen has shown the result. */
    static void swipeAndWait(Activity screen, float dx) {
        View progress = screen.findViewById(R.id.progressDialog);
        swipe(screen.findViewById(R.id.img_output), dx);
        // The progress view must be visible at once, which shows the swipe was taken as a fling.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /** The delay of each frame of a GIF file, in ms. */
    static List<Integer> gifDelays(String path) throws IOException {
        // Uses the JDK's ImageIO GIF reader rather than Android decoding, so the file is checked
        // as it was written.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        List<Integer> delays = new ArrayList<>();
        for (int i = 0; i < reader.getNumImages(true); i++) {
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            // delayTime is in hundredths of a second, so 30 becomes 300 ms.
            delays.add(Integer.parseInt(control.getAttribute("delayTime")) * 10);
        }
        return delays;
    }

    static Bitmap decode(String path) {
        return BitmapFactory.decodeFile(path);
    }

    static Rect face(Bitmap bitmap) {
        FaceNN faceNN = new FaceNN();
        faceNN.initialize(RuntimeEnvironment.getApplication());
        // Creates a fresh FaceNN on each call and uses the first report. With no face, the index
        // throws.
        return faceNN.getDetectionReport(bitmap)[0].rect;
    }

    /** Mean difference of the colour channels of two bitmaps within the rect. */
    static double diff(Bitmap a, Bitmap b, Rect rect) {
        long sum = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // Divides by three channels times the pixel count. A rect where one channel differs by 30
        // everywhere gives 10.
        return sum / (3.0 * rect.width() * rect.height());
    }

    /** A picture with no face in it. */
    static File plainPicture() {
        // A uniform 400 by 300 colour, with no face for the detector to find.
        Bitmap plain = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(120, 160, 200));
        return save(plain);
    }

    static File save(Bitmap bitmap) {
        try {
            File file = File.createTempFile("pick", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 95 is slightly lossy, which is why tests that compare pixels
                // decode the saved file instead of using the original bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static File resource(String name) {
        try (InputStream in = Screens.class.getClassLoader().getResourceAsStream(name)) {
            // The resource name becomes the temp file's suffix, so the .jpg ending is kept.
            File file = File.createTempFile("pick", name);
            Files.copy(in, file.toPath(), REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
