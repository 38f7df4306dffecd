/*
 * Lets the user pick a face photo, swaps that face into every frame of a bundled or external GIF,
 * and re-encodes the frames into a new GIF for preview and publishing. onCreate wires the views,
 * swipe navigation, interstitial ads and subscription billing. A swipe changes menuID,
 * changeMenuItem turns it into a GIF path, and Glide loads the GIF, whose decoded frames go into
 * gifBitmaps. A worker thread then runs generateDeepGifFake, which sends each frame through
 * generateDeepFake against targetBitmap and appends the result to a BurstLinker encoder writing
 * AppConst.GIF_TMP_IMAGE_PATH. The isProcessing flag makes changeMenuItem ignore new requests
 * until the load fails or encoding ends, and the shared bitmap field holds the latest frame result
 * that saveBitmap checks.
 */
package com.evvemex.x.press.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.Purchase;
import com.bilibili.burstlinker.BurstLinker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evvemex.x.press.ai.api.FaceNN;
import com.evvemex.x.press.ai.consts.AppConst;
import com.evvemex.x.press.ai.consts.Session;
import com.evvemex.x.press.ai.utils.ActionUtils;
import com.evvemex.x.press.ai.utils.BitmapCustomUtils;
import com.evvemex.x.press.ai.utils.BitmapDrawUtils;
import com.evvemex.x.press.ai.utils.DeepFakeUtil;
import com.evvemex.x.press.ai.view.CircleProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;
import com.pixeleyes.faceswap.IFaceSwapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

public class DeepGifActivity extends Activity {
    private static final String TAG = "DeepGifActivity";

    /**
     * Static and mutable; checkInputSource opens the gallery (request 256) when it equals 256 and
     * the camera (request 258) for any other value, and onActivityResult matches the same two
     * codes.
     */
    public static int INPUT_SOURCE = 256;
    private FaceNN faceNN;

    private ImageView imgOutput;
    private Bitmap targetBitmap;
    private Bitmap sourceBitmap;
    private InterstitialAd interstitial;
    private Bitmap bitmap;
    private CircleProgressBar progressBar;
    /**
     * Set by changeMenuItem before the asynchronous GIF load, and cleared on load failure, on a
     * frame-extraction error, or in generateDeepGifFake's finally block.
     */
    private boolean isProcessing = false;
    /**
     * Index of the current GIF in its folder; the swipe handlers change it first and
     * changeMenuItem wraps it into range.
     */
    private int menuID = 0;
    /**
     * Counts finished renders for non-subscribers; checkUsage resets it whenever it reaches 3.
     */
    private int usageCounter = 0;

    static {
        // Loads the OpenCV native libraries once, when the class loads, so later Mat and Utils
        // calls in the face-swap methods have them available.
        OpenCVLoader.initDebug();
    }

    /**
     * The listener shows the interstitial as soon as it loads, so every later showAd call ends in
     * a displayed ad. Non-subscribers get one request right away; Session.SUB_MONTH_ACTIVE is read
     * only at that moment.
     */
    public void prepareAD() {
        try {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            if (!Session.SUB_MONTH_ACTIVE) {
                showAd();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Only requests an ad, and display happens in prepareAD's onAdLoaded. prepareAD must therefore
     * run first, otherwise interstitial is null and the exception is logged.
     */
    public void showAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private View progressDialog;
    private View subsView;
    private View wizardDialog;

    private String path;
    /**
     * Frames of the GIF being processed, replaced on each load and read by the worker thread in
     * generateDeepGifFake.
     */
    private List<Bitmap> gifBitmaps;
    /**
     * SKU passed to startSubPurchase; defaults to the first price option until selectPriceModel
     * changes it.
     */
    private String productID = "sub_month1";
    /**
     * Encoder for the current render, created from the first processed frame and released in
     * generateDeepGifFake's finally block.
     */
    private BurstLinker burstLinker;

    /**
     * Runs first in onCreate because later setup uses imgOutput, and it initializes faceNN before
     * checkInputSource so that picker results can be face-checked.
     */
    private void prepare() {
        try {
            imgOutput = findViewById(R.id.img_output);
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveBitmap();
                }
            });
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back();
                }
            });
            progressDialog = findViewById(R.id.progressDialog);
            progressBar = findViewById(R.id.circleProgressBar);

            wizardDialog = findViewById(R.id.wizardDialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so the wizard appears on first use; wizardOk hides
            // it only for now, while wizardNot stores false so it stays hidden on later openings.
            if (prefs.getBoolean("PHWIZARD", true)) {
                wizardDialog.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wizardDialog.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PHWIZARD", false);
                    editor.commit();
                }
            });




            // detectFace, and therefore checkFace and both swap methods, depend on this instance
            // being initialized.
            faceNN = new FaceNN();
            faceNN.initialize(this);

            checkInputSource();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The ad and close buttons both request an interstitial and hide the dialog; the subscribe
     * button buys whichever productID selectPriceModel last chose.
     */
    private void prepareSubs() {
        try {
            subsView = findViewById(R.id.dialog_subs);

            findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snakeBarShow("Subscription start processing ... ");
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });

            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode:  code = " + code);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases);
                    if (purchases == null || purchases.size() == 0)
                        return;
                    Purchase purchase = purchases.get(0);
                    purchases.get(0).getSku();
                    purchases.get(0).getPurchaseToken();

                    boolean signatureValid = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                    Log.d(TAG, "onPaySuccess  verification ------------------------->: " + signatureValid);
                    if (!signatureValid) {
                        snakeBarShow("Payment processed with error!");
                        return;
                    }
                    NativeBillingClientManager.storeLocalIAP(purchase);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeBillingClientManager.checkSubscriptions();
                        }
                    });


                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * Highlights the tapped price option and clears the background of the other three. Position
     * maps to SKU: 0 gives sub_month1, 1 sub_month3, 2 sub_month6 and 3 sub_month12. A view
     * outside the list clears all four and leaves productID unchanged.
     */
    public void selectPriceModel(View view) {
        try {
            int viewIds[] = {R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
            for (int i = 0; i < viewIds.length; i++) {
                if (view.getId() == viewIds[i]) {
                    findViewById(viewIds[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i == 0)
                        productID = "sub_month1";
                    if (i == 1)
                        productID = "sub_month3";
                    if (i == 2)
                        productID = "sub_month6";
                    if (i == 3)
                        productID = "sub_month12";
                } else
                    findViewById(viewIds[i]).setBackground(null);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * The dialog is not cancelable, so the user must choose; Yes finishes the activity and No just
     * closes the dialog.
     */
    public void back() {
        AlertDialog alertDialog = new AlertDialog.Builder(DeepGifActivity.this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * A face saved earlier at DEFAULT_IMAGE_PATH is reused without detection. Otherwise the picker
     * or camera is launched and the result arrives in onActivityResult. checkInputBitmap calls
     * this again when no face is found.
     */
    private void checkInputSource() {

        File targetFile = new File(AppConst.DEFAULT_IMAGE_PATH);
        if (targetFile.exists()) {
            targetBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            Log.e(TAG, "Already image selected :" + AppConst.DEFAULT_IMAGE_PATH);
        } else {
            if (INPUT_SOURCE == 256) {
                ActionUtils.startImageContentAction(this, 256);
            } else
                ActionUtils.startCamera(this, 258);
        }
    }

    /**
     * Runs after each render. For non-subscribers, the first and second calls request an ad, and
     * the third opens the subscription dialog and resets the counter to 0.
     */
    public void checkUsage() {
        if (!Session.SUB_MONTH_ACTIVE) {
            if (++usageCounter >= 3) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter = 0;
            } else
                showAd();
        }

    }


    /**
     * Up and right swipes step to the next GIF, left and down to the previous one; changeMenuItem
     * handles wrapping.
     */
    private void prepareMenu() {
        try {
            imgOutput.setOnTouchListener(new OnSwipeTouchListener(DeepGifActivity.this) {
                @Override
                public void onSwipeTop() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeRight() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeLeft() {
                    menuID--;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeBottom() {
                    menuID--;
                    changeMenuItem(menuID);
                }

            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }


    private String generateTrendingGifPath() {
        Random random = new Random();
        int catID = random.nextInt(AppConst.GIF_MENUS.length);
        String menuSplit[] = AppConst.GIF_MENUS[catID].split(",");
        String assetGifFolder = menuSplit[0];

        int gifIndex = random.nextInt(Integer.valueOf(menuSplit[1]));
        String randomFileUri = "file:///android_asset/gif/" + assetGifFolder + File.separator + gifIndex + ".gif";
        Log.e(TAG, "Random path :" + randomFileUri);

        return randomFileUri;
    }

    /**
     * Resolves the GIF path from one of three sources: the chosen asset category when CONTENT_SRC
     * is 0 and CATEGORY_ID is set, a random asset GIF when CATEGORY_ID is -1, or CONTENT_SRC_PATH
     * holding CONTENT_SRC_SIZE files named by index. It then shows progress and loads the GIF with
     * Glide.
     */
    private void changeMenuItem(int menuID) {
        try {
            if (isProcessing) {
                Log.e(TAG, "it is processing ... :" + isProcessing);
                return;
            }
            // Set before the asynchronous load, so swipes made while the GIF loads or renders are
            // dropped by the check above.
            isProcessing = true;
            path = "";
            int numberOfGifs = 0;
            if (Session.CONTENT_SRC == 0) {
                if (Session.CATEGORY_ID != -1) {
                    String menuSplit[] = AppConst.GIF_MENUS[Session.CATEGORY_ID].split(",");
                    String assetGifFolder = menuSplit[0];
                    numberOfGifs = Integer.valueOf(menuSplit[1]);
                    this.menuID = menuID;
                    // Wraps a backward swipe from 0 to the last index; with numberOfGifs = 5,
                    // menuID -1 becomes 4.
                    if (menuID < 0)
                        menuID = numberOfGifs - 1;
                    this.menuID = menuID;
                    // Indices run 0..numberOfGifs-1, so a forward swipe past the end wraps to 0;
                    // with numberOfGifs = 5, menuID 5 becomes 0.
                    this.menuID = this.menuID < numberOfGifs ? menuID : 0;
                    path = "file:///android_asset/gif/" + assetGifFolder
                            + "/" + this.menuID + ".gif";
                    Log.e(TAG, " path :" + path + " numberOfGifs :" + numberOfGifs + " menuID :" + this.menuID);
                } else {
                    path = generateTrendingGifPath();
                }
            } else {
                // External GIFs wrap the same way as assets; with CONTENT_SRC_SIZE = 3, index 3
                // becomes 0 and -1 becomes 2.
                numberOfGifs = Session.CONTENT_SRC_SIZE;
                this.menuID = menuID;
                if (menuID < 0)
                    menuID = numberOfGifs - 1;
                this.menuID = menuID;
                this.menuID = this.menuID < numberOfGifs ? menuID : 0;

                path = Session.CONTENT_SRC_PATH
                        + "/" + this.menuID + ".gif";
                Log.e(TAG, " path :" + path + " numberOfGifs :" + numberOfGifs + " menuID :" + this.menuID);

            }


            // Swipes arrive on the UI thread, so this runs at once, and the bar starts at 1 before
            // frame progress begins.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1.0F);
                }
            });

            // Glide delivers the decoded GifDrawable to onResourceReady on the main thread; only
            // frame extraction happens there, and the swap work is handed to a thread.
            Glide
                    .with(this)
                    .asGif()
                    .load(path)
                    .into(new SimpleTarget<GifDrawable>() {
                        @Override
                        public void onResourceReady(GifDrawable gifDrawable, Transition<? super GifDrawable> transition) {
                            try {

                                // A new list for each load; it is replaced only while isProcessing
                                // keeps a second load from starting.
                                gifBitmaps = new ArrayList<>();
                                // The frame decoder is private inside GifDrawable, so reach it by reflection to read every frame
                                Drawable.ConstantState state = gifDrawable.getConstantState();
                                // GifDrawable's state keeps its frame loader in a private field,
                                // so reflection breaks if the Glide internals rename "frameLoader"
                                // or "gifDecoder"; the NoSuchFieldException is caught below, no
                                // frames are produced and the screen takes swipes again.
                                Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                                frameLoaderField.setAccessible(true);
                                Object frameLoader = frameLoaderField.get(state);
                                Field gifDecoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                gifDecoderField.setAccessible(true);
                                StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(frameLoader);
                                // advance() is called before each read, so the decoder steps
                                // through getFrameCount() frames in order.
                                for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                                    gifDecoder.advance();
                                    Bitmap bitmap = gifDecoder.getNextFrame();
                                    Log.e(TAG, "GIF bitmap h: w " + bitmap.getHeight() + ", " + bitmap.getWidth());
                                    gifBitmaps.add(gifDecoder.getNextFrame());
                                }
                                Log.e(TAG, " gifBitmaps size -------------------------------------------> :" + gifBitmaps.size());

                                // Each frame needs two face detections and a native swap, so this
                                // work runs off the UI thread, which it updates through
                                // runOnUiThread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            generateDeepGifFake();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();


                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, Log.getStackTraceString(e));
                                // Clearing the flag and hiding progress here lets the next swipe
                                // start a new load after a failed frame extraction.
                                isProcessing = false;
                                progressDialog.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed load, such as an index with no matching file, restores the
                            // screen so further swipes work.
                            isProcessing = false;
                            progressDialog.setVisibility(View.GONE);
                        }
                    });

        } catch (
                Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Each frame is resized into sourceBitmap, gets the picked face swapped in by
     * generateDeepFake, and is appended to the encoder. Progress is reported as a percentage after
     * each frame.
     */
    private void generateDeepGifFake() {
        try {
            snakeBarShow("AI Processing ...");
            burstLinker = null;
            int gifMaxSize = gifBitmaps.size();
            int index = 0;
            for (Bitmap gifBitmap : gifBitmaps) {
                sourceBitmap = BitmapCustomUtils.getResizedBitmap(gifBitmap);
                Bitmap mBitmap = generateDeepFake();
                index++;
                if (burstLinker == null) {
                    burstLinker = new BurstLinker();
                    // Created lazily so the GIF's dimensions come from the first processed frame;
                    // output goes to GIF_TMP_IMAGE_PATH.
                    burstLinker.init(mBitmap.getWidth(), mBitmap.getHeight(), AppConst.GIF_TMP_IMAGE_PATH, BurstLinker.CPU_COUNT);
                }
                burstLinker.connect(mBitmap, 4, 0, 0, 0, 300);
                // Integer percent, multiplied before dividing so it doesn't truncate to 0: frame 3
                // of 12 gives 3*100/12 = 25. An empty frame list skips the loop, so the division
                // never sees 0.
                int progress = index * 100 / gifMaxSize;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "progress ----------------------------------------------- ::" + progress);
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                        progressBar.requestLayout();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Runs after success or failure, so the flag always clears and the encoder is released
            // before the UI reloads the file it wrote.
            isProcessing = false;
            if (burstLinker != null)
                burstLinker.release();
            runOnUiThread(() -> {
                checkUsage();
                progressDialog.setVisibility(View.GONE);
                // Every render writes the same path, so both Glide caches are bypassed to keep an
                // earlier GIF from showing.
                Glide
                        .with(DeepGifActivity.this)
                        .load(AppConst.GIF_TMP_IMAGE_PATH)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(imgOutput);

            });


        }

    }

    /**
     * Order matters: prepare finds imgOutput, which prepareMenu attaches swipes to, and prepareAD
     * creates interstitial before prepareSubs wires buttons that call showAd.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep);
        prepare();
        prepareMenu();
        prepareAD();
        prepareSubs();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts a Toast to the UI thread, so worker-thread callers such as generateDeepGifFake and the
     * billing callbacks can use it.
     */
    private void snakeBarShow(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepGifActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result: the picked image is decoded and scaled to a quarter of each side, so
        // 4000x3000 becomes 1000x750, before the face check.
        if (requestCode == 256) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    InputStream inputStream = null;
                    try {

                        inputStream = getContentResolver().openInputStream(uri);
                        targetBitmap = BitmapFactory.decodeStream(inputStream);
                        targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap, targetBitmap.getWidth() / 4, targetBitmap.getHeight() / 4);

                        checkInputBitmap();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closed whether decoding succeeded or threw, because the catch above only
                    // logs.
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        } else if (requestCode == 258) {
            // Camera result: the photo is read back from CAMERA_TMP_IMAGE_PATH, resized, and
            // passed to checkImageRotation with the file path before the face check.
            if (resultCode == RESULT_OK) {
                targetBitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap);
                targetBitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, targetBitmap);
                checkInputBitmap();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a face, checkInputSource runs again; it reuses a saved face file if one exists,
     * otherwise it reopens the picker or camera. With a face, the image is saved to
     * DEFAULT_IMAGE_PATH, so later openings skip the picker.
     */
    private void checkInputBitmap() {
        if (!checkFace(targetBitmap)) {
            snakeBarShow("Face is not be detected !");
            checkInputSource();
        } else {
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        }
    }

    /**
     * Places target and source side by side and swaps faces on the merged image. mPoints holds 11
     * feature points per face: target points at indices 0 to 10, source points from 11 on, shifted
     * right by the target width.
     */
    private Bitmap generateFakeBitmap() {
        try {
            FaceDetectionReport[] targetFaces = detectFace(targetBitmap);
            FaceDetectionReport[] sourceFaces = detectFace(sourceBitmap);

            Rect[] sourceRect = null;
            if (sourceFaces != null)
                sourceRect = new Rect[]{sourceFaces[0].rect};
            PointF[] sourcePoints = DeepFakeUtil.convertPoints(sourceFaces[0].keyPoints);

            Rect[] targetRect = null;
            if (targetFaces != null)
                targetRect = new Rect[]{targetFaces[0].rect};
            PointF[] targetPoints = DeepFakeUtil.convertPoints(targetFaces[0].keyPoints);

            Point[] mPoints = new Point[11 * 2];
            PointF[] targetFeaturePoints = DeepFakeUtil.getFeaturePoints(targetPoints);
            for (int i = 0; i < targetFeaturePoints.length; i++) {
                mPoints[i] = new Point(targetFeaturePoints[i].x, targetFeaturePoints[i].y);
            }
            PointF[] sourceFeaturePoints = DeepFakeUtil.getFeaturePoints(sourcePoints);
            for (int i = 0; i < sourceFeaturePoints.length; i++) {
                // With a target 500 pixels wide, a source feature point at x = 40 becomes x = 540
                // in the merged image.
                mPoints[11 + i] = new Point(targetBitmap.getWidth() + sourceFeaturePoints[i].x, sourceFeaturePoints[i].y);
            }

            MatOfPoint2f modelPoints = new MatOfPoint2f(mPoints);

            Log.e(TAG, "points size 1:" + targetPoints.length);
            Log.e(TAG, "points size 2:" + sourcePoints.length);

            // The source face rectangle gets the same shift as its points, so both rectangles
            // match the merged layout.
            Rect mRect = new Rect(targetBitmap.getWidth() + sourceRect[0].left, sourceRect[0].top, targetBitmap.getWidth() + sourceRect[0].right, sourceRect[0].bottom);
            org.opencv.core.Rect[] rects = new org.opencv.core.Rect[]{
                    new org.opencv.core.Rect(targetRect[0].left, targetRect[0].top, targetRect[0].width(), targetRect[0].height()),
                    new org.opencv.core.Rect(mRect.left, mRect.top, mRect.width(), mRect.height()),
            };
            bitmap = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);

            Mat img = new Mat();
            Utils.bitmapToMat(bitmap, img);

            MatOfRect faceRects = new MatOfRect(rects);

            IFaceSwapper.swapFaces(img.getNativeObjAddr(), faceRects.getNativeObjAddr(), modelPoints.getNativeObjAddr());
            Utils.matToBitmap(img, bitmap);
            // Cropping from x equal to the target width, at the source's size, keeps only the
            // swapped source half.
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide
                            .with(DeepGifActivity.this)
                            .load(bitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                }
            });


            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private void showTargetBitmap() {
        imgOutput.setImageBitmap(targetBitmap);
    }


    /**
     * Returns the frame unchanged when it has no detected face. Otherwise it converts both faces'
     * key points into OpenCV point sets, and IFaceSwapper.deepFake writes the result into
     * resultImg, which is copied into a bitmap shaped like the frame.
     */
    private Bitmap generateDeepFake() {
        try {

            FaceDetectionReport[] targetFaces = detectFace(targetBitmap);
            FaceDetectionReport[] sourceFaces = detectFace(sourceBitmap);
            // The untouched frame is the default result, so frames without a face still appear in
            // the encoded GIF.
            bitmap = sourceBitmap;
            if (sourceFaces != null && sourceFaces.length > 0) {

                Rect sourceRect = null;
                if (sourceFaces != null)
                    sourceRect = sourceFaces[0].rect;
                PointF[] sourcePoints = DeepFakeUtil.convertPoints(sourceFaces[0].keyPoints);

                Rect targetRect = null;
                if (targetFaces != null)
                    targetRect = targetFaces[0].rect;
                PointF[] targetPoints = DeepFakeUtil.convertPoints(targetFaces[0].keyPoints);

                // 106 slots per face, the same key-point count detectFace reads for each report.
                Point[] mPoints1 = new Point[106];
                Point[] mPoints2 = new Point[106];
                DeepFakeUtil.getFeaturePoints(targetPoints);
                for (int i = 0; i < targetPoints.length; i++) {
                    mPoints1[i] = new Point(targetPoints[i].x, targetPoints[i].y);
                }
                DeepFakeUtil.getFeaturePoints(sourcePoints);
                for (int i = 0; i < sourcePoints.length; i++) {
                    mPoints2[i] = new Point(sourcePoints[i].x, sourcePoints[i].y);
                }

                MatOfPoint2f modelPoints1 = new MatOfPoint2f(mPoints1);
                MatOfPoint2f modelPoints2 = new MatOfPoint2f(mPoints2);

                Log.e(TAG, "points size 1:" + targetPoints.length);
                Log.e(TAG, "points size 2:" + sourcePoints.length);

                Mat img1 = new Mat();
                Utils.bitmapToMat(targetBitmap, img1);

                Mat img2 = new Mat();
                Utils.bitmapToMat(sourceBitmap, img2);

                Mat resultImg = new Mat();
                IFaceSwapper.deepFake(img1.getNativeObjAddr(), img2.getNativeObjAddr(), resultImg.getNativeObjAddr(), modelPoints1.getNativeObjAddr(), modelPoints2.getNativeObjAddr());
                // Copying sourceBitmap gives matToBitmap a target of the frame's size and
                // configuration.
                bitmap = Bitmap.createBitmap(sourceBitmap);
                Utils.matToBitmap(resultImg, bitmap);
                // Native memory is freed for every frame, since this runs once per GIF frame.
                modelPoints1.release();
                modelPoints2.release();
                img1.release();
                img2.release();
                resultImg.release();

                // The worker moves on to the next frame before the preview runs, so it keeps
                // this frame's result.
                final Bitmap result = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide
                                .with(DeepGifActivity.this)
                                .load(result)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                    }
                });


            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;

    }

    /**
     * True only when at least one face report is returned; null or empty counts as no face.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] faces = detectFace(bitmap);
        return faces != null && faces.length > 0;
    }


    public FaceDetectionReport[] detectFace(Bitmap mBitmap) {
        // Each report's keyPoints hold interleaved x,y pairs, so point j sits at indices 2j and
        // 2j+1, which is 212 floats for 106 points.
        FaceDetectionReport[] faceDetectionReports = faceNN.getDetectionReport(mBitmap);
        if (faceDetectionReports != null) {
            for (int i = 0; i < faceDetectionReports.length; i++) {
                FaceDetectionReport report = faceDetectionReports[i];

                PointF[] mPoints = new PointF[106];
                for (int j = 0; j < 106; j++) {
                    float x = report.keyPoints[(2 * j)];
                    float y = report.keyPoints[2 * j + 1];
                    mPoints[j] = new PointF(x, y);
                }

                int left = report.rect.left;
                int top = report.rect.top;
                int right = report.rect.right;
                int bottom = report.rect.bottom;

            }

        }
        return faceDetectionReports;
    }

    /**
     * Requires at least one processed frame in bitmap. For non-subscribers the stamp is applied to
     * that bitmap, and PublishActivity receives the encoded GIF path under PATH_KEY.
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                snakeBarShow("Please generate deep fake photo first !");
            } else {
                File file = new File(AppConst.MAIN_DIR);
                if (!file.exists())
                    file.mkdirs();

                if (!Session.SUB_MONTH_ACTIVE)
                    BitmapDrawUtils.doStampOn(bitmap);

                Intent intent = new Intent(DeepGifActivity.this, PublishActivity.class);
                intent.putExtra("PATH_KEY", AppConst.GIF_TMP_IMAGE_PATH);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

}
