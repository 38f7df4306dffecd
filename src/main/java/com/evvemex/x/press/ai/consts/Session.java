package com.evvemex.x.press.ai.consts;

public class Session {

    /**
     * These are plain statics, shared by every screen for the life of the process. Screens.reset
     * sets them back between tests.
     */
    public static boolean SUB_MONTH_ACTIVE = false;
    // 0: templates from the assets; otherwise CONTENT_SRC_SIZE files named by index under CONTENT_SRC_PATH.
    public static int CONTENT_SRC = 0;
    // -1: trending, a random category; otherwise an index into AppConst.IMG_MENUS and GIF_MENUS.
    public static int CATEGORY_ID = -1;
    public static int CONTENT_SRC_SIZE = 0;
    public static String CONTENT_SRC_PATH = "";
    // 0: the editor swaps a still, 1: a GIF.
    public static int EDIT_TYPE = 0;
}
