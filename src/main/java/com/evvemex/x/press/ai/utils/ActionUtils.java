/*
 * Starts the activities a screen waits on for a picture: a gallery chooser for any image or only
 * GIFs, and the camera. Each one is opened with startActivityForResult, so the answer comes back
 * to the calling activity's onActivityResult under the request code it passed.
 */
package com.evvemex.x.press.ai.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvemex.x.press.ai.consts.AppConst;

import java.io.File;

public class ActionUtils {

    public static void startImageContentAction(Activity activity, int requestCode) {
        startContentAction(activity, "image/*", requestCode);
    }

    public static void startGIFContentAction(Activity activity, int requestCode) {
        startContentAction(activity, "image/gif", requestCode);
    }

    private static void startContentAction(Activity activity, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The camera writes its photo to CAMERA_TMP_IMAGE_PATH, where onActivityResult reads it.
     */
    public static void startCamera(Activity activity, int requestCode) {
        File file = new File(AppConst.CAMERA_TMP_IMAGE_PATH);
        // Creates MAIN_DIR first, so the camera app has a folder to write the photo into.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is read back from this file, not from the result intent. The test helper
        // answers a camera request by copying into this path and returning no data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }
}
