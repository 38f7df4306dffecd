package com.evvemex.x.press.ai.consts;

import android.os.Environment;

public class AppConst {

    /**
     * Every path lives under MAIN_DIR. The names are fixed, so each new result overwrites the last
     * one.
     */
    public static final String MAIN_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XPressAI";
    public static final String DEFAULT_IMAGE_PATH = MAIN_DIR + "/default.png";
    /**
     * The camera writes a JPEG here; the app's own results are saved as PNG.
     */
    public static final String CAMERA_TMP_IMAGE_PATH = MAIN_DIR + "/camera_tmp.jpg";
    public static final String TMP_IMAGE_PATH = MAIN_DIR + "/tmp.png";
    public static final String GIF_TMP_IMAGE_PATH = MAIN_DIR + "/tmp.gif";

    // "folder,count": the files are img/<folder>/0.jpg .. <count-1>.jpg and gif/<folder>/0.gif ..
    // Session.CATEGORY_ID indexes both arrays, so they list the same categories in the same order.
    public static final String[] IMG_MENUS = {"faces,3"};
    public static final String[] GIF_MENUS = {"faces,3"};
}
