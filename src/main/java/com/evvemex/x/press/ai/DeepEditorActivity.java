/*
 * Swaps faces between two pictures and shows, saves and forwards the result, with ads and a
 * subscription offer around it. The user picks a target image, which must hold a face and is kept
 * on disk for the next launch, and a source image; in GIF mode (Session.EDIT_TYPE 1) the source is
 * a GIF whose frames are decoded into gifBitmaps. Face landmarks from FaceNN are turned into
 * OpenCV points and passed with the image Mats to native IFaceSwapper calls. The outcome lands in
 * the shared bitmap field, or for GIFs in a file built frame by frame by BurstLinker, and
 * saveBitmap hands it to PublishActivity. onCreate must run prepare, prepareAD and prepareSubs
 * first, since the handlers below use the views, detector, ad object and subscription dialog they
 * set up.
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

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

public class DeepEditorActivity extends Activity {

    private static final String TAG = "DeepEditorActivity";
    private ImageView targetImgView;
    private ImageView sourceImgView;
    private ImageView imgOutput;
    private View wizardDialog;
    /**
     * Latest output that saveBitmap writes; the photo path sets it to the cropped swap result and
     * the GIF path to each frame's result, so after a GIF run it holds the last frame.
     */
    private Bitmap bitmap;
    private Bitmap targetBitmap;
    private Bitmap sourceBitmap;
    private View progressDialog;
    private CircleProgressBar progressBar;
    /**
     * Set on the UI thread by makeDeepGIF and cleared in the finally of generateDeepGifFake; it
     * both blocks a second GIF run and blocks onBackPressed meanwhile.
     */
    private boolean isProcessing = false;
    private FaceNN faceNN;
    /**
     * GIF encoder, dropped and rebuilt at the start of every GIF run so its size matches that
     * run's first output frame.
     */
    private BurstLinker burstLinker;
    /**
     * Decoded source GIF frames, filled in onActivityResult and read one by one by
     * generateDeepGifFake.
     */
    private List<Bitmap> gifBitmaps;

    /**
     * 256 sends pick requests to the gallery and any other value to the camera with request code
     * 258; being static, the value is shared by all instances.
     */
    public static int INPUT_SOURCE = 256;
    private InterstitialAd interstitial;
    /**
     * Chooses which slot a picked image fills: true for source, false for target; onActivityResult
     * and checkInputBitmap read it after the picker returns.
     */
    private boolean isSource = false;
    private View subsView;
    /**
     * Counts finished GIF runs for checkUsage while no subscription is active.
     */
    private int usageCounter = 0;
    /**
     * Subscription SKU sent to startSubPurchase; selectPriceModel replaces it when a price tile is
     * tapped.
     */
    private String productID = "sub_month1";
    static {
        // Runs once when the class loads, so OpenCV's native code is in place before any Mat or
        // Utils call below.
        OpenCVLoader.initDebug();
    }



    /**
     * Every ad loaded through interstitial is shown from onAdLoaded, so each later showAd call
     * ends in a displayed ad once loading succeeds. The first load starts here, and only without
     * an active subscription.
     */
    public void prepareAD(){

        try {



            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });

            if(!Session.SUB_MONTH_ACTIVE)
            showAd();

        }catch (Exception ex){

            Log.e(TAG, Log.getStackTraceString(ex));
        }

    }


    /**
     * Requests a fresh interstitial; showing it is left to the listener set in prepareAD. Before
     * prepareAD interstitial is null, and the resulting exception is caught and logged.
     */
    public void showAd(){


        try {

            AdRequest ad = new AdRequest.Builder().build();
            interstitial.loadAd(ad);


        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }

    }



    /**
     * Binds the views and buttons, shows the help wizard unless turned off, builds the face
     * detector and then picks or restores the target image. faceNN is created before
     * checkInputSource so that an image coming back from the picker can be face-checked.
     */
    private void prepare() {
        try {

            imgOutput = this.findViewById(R.id.img_output);
            targetImgView = this.findViewById(R.id.targetImg);
            sourceImgView = this.findViewById(R.id.sourceImg);

            this.findViewById(R.id.targetImgWrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // False routes the next picked image into the target slot in checkInputBitmap.
                    isSource = false;
                    selectInputSource();

                }
            });

            this.findViewById(R.id.sourceImgWrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // True routes the next pick into the source slot; in GIF mode this also makes
                    // selectInputSource open the GIF picker.
                    isSource = true;
                    selectInputSource();

                }
            });

            this.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitmap();

                }
            });

            this.findViewById(R.id.make).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Photo mode swaps at once on the UI thread; GIF mode hands the work to a
                    // worker thread through makeDeepGIF.
                    if(Session.EDIT_TYPE == 0)
                    generateFakeBitmap();
                    if(Session.EDIT_TYPE == 1)
                    makeDeepGIF();
                }
            });

            this.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });


            progressDialog = this.findViewById(R.id.progressDialog);
            progressBar = this.findViewById(R.id.circleProgressBar);

            wizardDialog = this.findViewById(R.id.wizardDialog);

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Missing key counts as true, so the wizard shows on first launch and keeps showing
            // until "not again" stores false.
            if(mPrefs.getBoolean("PHWIZARD",true))
                wizardDialog.setVisibility(View.VISIBLE);

            this.findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });

            this.findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                    // Only this button stores the preference; wizardOk hides the dialog for this
                    // session only.
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    prefsEditor.putBoolean("PHWIZARD", false);
                    prefsEditor.commit();
                }
            });


            // The detector must exist before any checkFace or detectFace call, all of which go
            // through faceNN.
            faceNN = new FaceNN();
            faceNN.initialize(this);

            // Runs last so every view it touches is already bound.
            checkInputSource();

        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }

    }

    /**
     * Wires the subscription dialog and connects billing callbacks; the dialog is shown by
     * checkUsage.
     */
    private void prepareSubs() {

        try {

            subsView = this.findViewById(R.id.dialog_subs);

            this.findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Declining the offer, by ad button or close button, hides the dialog and
                    // loads an interstitial instead.
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            this.findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    snakeBarShow("Subscription start processing ... ");
                    // Buys whatever SKU selectPriceModel last chose, "sub_month1" unless a tile
                    // was tapped.
                    NativeBillingClientManager.startSubPurchase(productID);

                }
            });

            this.findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            // Results of startSubPurchase arrive in this callback.
            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode:  code = " + code);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases.toString());
                    // Only the first purchase is handled: its JSON and signature must verify,
                    // otherwise an error toast is shown and nothing is stored. Once verified it is
                    // stored locally and subscriptions are rechecked on the UI thread.
                    if (purchases != null && purchases.size() != 0) {
                        Purchase purchase = purchases.get(0);
                        String sku = purchases.get(0).getSku();
                        String signatures = purchases.get(0).getPurchaseToken();
                        boolean flag = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                        Log.d(TAG, "onPaySuccess  verification ------------------------->: " + flag);
                        if (!flag) {
                            Log.e(TAG, "purchase signature could not be verified");
                            snakeBarShow("Payment processed with error!");
                            return;
                        }
                        NativeBillingClientManager.storeLocalIAP(purchase);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                NativeBillingClientManager.checkSubscriptions();
                            }
                        });
                    }
                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");

                }

            });

        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Highlights the tapped price tile, clears the other three, and maps the tile's index to a
     * SKU. Example: tapping subs_price3 matches at i = 2 and sets "sub_month6". A view outside the
     * four clears all of them and leaves productID as it was.
     */
    public void selectPriceModel(View view) {

        try {

            int [] price_elemets = {R.id.subs_price1,R.id.subs_price2,R.id.subs_price3,R.id.subs_price4};
            for (int i = 0; i <  price_elemets.length ; i++) {
                if(view.getId() == price_elemets[i]){
                    this.findViewById(price_elemets[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);

                    if(i==0)
                    productID = "sub_month1";
                    if(i==1)
                    productID = "sub_month3";
                    if(i==2)
                        productID = "sub_month6";
                    if(i==3)
                        productID = "sub_month12";
                }
                else {
                    this.findViewById(price_elemets[i]).setBackground(null);
                }
            }
        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }

    }

    /**
     * Asks before leaving; Yes finishes the activity and No only closes the dialog. Not
     * cancelable, so tapping outside or pressing back does not close it.
     */
    public void back(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();

    }
    /**
     * Reuses a target saved by an earlier session: checkInputBitmap writes that file only after
     * the image passed the face check. Without it, the picker or camera opens with isSource still
     * false, so the result fills the target slot.
     */
    private void checkInputSource() {

        File defaultFile = new File(AppConst.DEFAULT_IMAGE_PATH);
        if(defaultFile.exists()){
            targetBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            Log.e(TAG, "Already image selected :"+AppConst.DEFAULT_IMAGE_PATH);
        }else{

            if(INPUT_SOURCE == 256)
                ActionUtils.startImageContentAction(this, 256);
            else
                ActionUtils.startCamera(this, 258);
        }



    }

    /**
     * Gallery picks use request code 256 for both images and GIFs; the GIF picker is chosen only
     * for the source slot in GIF mode. The camera path ignores edit type.
     */
    private void selectInputSource() {

        if(INPUT_SOURCE == 256) {

            // The two conditions are complementary, so exactly one picker opens.
            if(Session.EDIT_TYPE == 0 || !isSource)
            ActionUtils.startImageContentAction(this, 256);
            if(Session.EDIT_TYPE == 1 && isSource)
            ActionUtils.startGIFContentAction(this, 256);
        }
        else
            ActionUtils.startCamera(this, 258);

    }

    /**
     * Without a subscription every third call shows the subscription dialog and the others load an
     * ad. Example: calls 1 and 2 call showAd, call 3 shows subsView and resets the counter to 0.
     * Here it is reached only at the end of a GIF run.
     */
    public void checkUsage() {
        if (!Session.SUB_MONTH_ACTIVE) {
            usageCounter++;
            if (usageCounter >= 3) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter = 0;
            }else
                showAd();
        }
    }

    /**
     * Check and set of isProcessing both run on the UI thread, so a second tap returns before
     * another worker starts. The progress dialog is shown before the worker begins.
     */
    private void makeDeepGIF() {

        try {

            if (isProcessing) {
                Log.e(TAG, "it is processing ... :" + isProcessing);
                return;
            }
            isProcessing = true;

            runOnUiThread(new Runnable() {
                public void run() {

                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1.0f);
                }
            });

            new Thread() {
                public void run() {
                    try {

                        generateDeepGifFake();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }
            }.start();

        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Uses each GIF frame as the source, swaps the fixed target face into it, and appends the
     * result to the GIF file at GIF_TMP_IMAGE_PATH.
     */
    private void generateDeepGifFake() {

        try {
            snakeBarShow("AI Processing ...");
            Bitmap outBImage = null;
            // Reset so the encoder is created below from the first output frame of this run.
            burstLinker = null;
            int i = 0;
            // A null gifBitmaps throws here and the run ends through the catch and finally.
            int gSize = gifBitmaps.size();
            for (Bitmap bitmap : gifBitmaps) {

                // Each frame replaces sourceBitmap, because generateDeepFake reads its input from
                // that field.
                sourceBitmap = BitmapCustomUtils.getResizedBitmap(bitmap);
                outBImage = generateDeepFake();
                i++;

                if (burstLinker == null) {
                    burstLinker = new BurstLinker();
                    burstLinker.init(outBImage.getWidth(), outBImage.getHeight(), AppConst.GIF_TMP_IMAGE_PATH, BurstLinker.CPU_COUNT);
                }

                burstLinker.connect(outBImage, 4, 0, 0, 0, 300);
                // Integer percent of frames done, e.g. 3 of 12 frames gives 300 / 12 = 25.
                final int progress = (i * 100) / gSize;

                runOnUiThread(new Runnable() {
                    public void run() {

                        Log.e(TAG, "progress ----------------------------------------------- ::" +progress);
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                        progressBar.requestLayout();
                    }
                });
            }

        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }finally {
            isProcessing = false;
            if (burstLinker != null)
                burstLinker.release();
            runOnUiThread(() -> {

                checkUsage();

                progressDialog.setVisibility(View.GONE);
                // Memory and disk caches are skipped because every run writes to the same path,
                // and a cached copy would show the previous GIF.
                Glide.with(DeepEditorActivity.this).load(AppConst.GIF_TMP_IMAGE_PATH)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)

                        .into(imgOutput);
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);


        // prepare binds the views that prepareAD and prepareSubs do not touch but the click
        // handlers share, so it goes first.
        prepare();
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

    @Override
    public void onBackPressed() {
        if(isProcessing){
            snakeBarShow("Please wait till AI process end !");
            return;
        }
        back();
    }

    /**
     * Posts the toast to the UI thread, so the worker thread and billing callbacks can call it
     * too.
     */
    private void snakeBarShow(String msg) {
        runOnUiThread(new Runnable() {
            public void run() {

                Toast.makeText(DeepEditorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Code 256 is the gallery; still images are halved in size before the face check, e.g.
        // 2000×1500 becomes 1000×750.
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Uri selectedImage = intent.getData();
                    InputStream inputStream = null;
                    try {

                        if(Session.EDIT_TYPE == 0 || !isSource) {

                            inputStream = getContentResolver().openInputStream(selectedImage);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            bitmap = BitmapCustomUtils.getResizedBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                            checkInputBitmap(bitmap);
                        }


                        // GIF source: Glide decodes the file, and its frames are read one at a
                        // time into a new gifBitmaps list.
                        if(Session.EDIT_TYPE == 1 && isSource) {

                            Glide.with(DeepEditorActivity.this)
                                    .asGif()
                                    .load(selectedImage)
                                    .into(new SimpleTarget<GifDrawable>() {
                                        @Override
                                        public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                                            try {
                                                gifBitmaps = new ArrayList<>();
                                                // Glide keeps the GIF decoder private, so it is read out via reflection
                                                Drawable.ConstantState constState = resource.getConstantState();
                                                Field frameLoaderField = constState.getClass().getDeclaredField("frameLoader");
                                                frameLoaderField.setAccessible(true);
                                                Object frameLoader = frameLoaderField.get(constState);
                                                Field gifDecoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                                gifDecoderField.setAccessible(true);
                                                StandardGifDecoder standardGifDecoder = (StandardGifDecoder) gifDecoderField.get(frameLoader);
                                                for (int i = 0; i < standardGifDecoder.getFrameCount(); i++) {
                                                    // now you'll have one frame of GifDrawable at a time
                                                    standardGifDecoder.advance();
                                                    Bitmap bitmap = standardGifDecoder.getNextFrame();

                                                    Log.e(TAG, "GIF bitmap h: w " + bitmap.getHeight()+", "+ bitmap.getWidth());

                                                    gifBitmaps.add(bitmap);
                                                    // The preview shows this frame; the picked input
                                                    // stays out of the result field that save reads.
                                                    runOnUiThread(() -> {

                                                        Glide.with(DeepEditorActivity.this).load(bitmap)
                                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                                .skipMemoryCache(true)
                                                                .into(imgOutput);

                                                        Glide.with(DeepEditorActivity.this).load(bitmap)
                                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                                .skipMemoryCache(true)
                                                                .into(sourceImgView);

                                                    });

                                                }
                                                Log.e(TAG, " gifBitmaps size -------------------------------------------> :" + gifBitmaps.size());
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                Log.e(TAG, Log.getStackTraceString(ex));
                                            }

                                        }
                                    });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the still-image branch opens a stream, so this is null in the GIF
                    // branch.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == 258) {

            // The camera writes to CAMERA_TMP_IMAGE_PATH; the decoded picture is resized and
            // passed through checkImageRotation with that path before the face check.
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                bitmap = BitmapCustomUtils.getResizedBitmap(bitmap);
                bitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, bitmap);
                checkInputBitmap(bitmap);

            }
        }
        // The base handler runs after the picked image has been handled.
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * On no face, the toast is shown and the picker reopens for the same slot, since isSource is
     * unchanged. A target that passes is also saved to DEFAULT_IMAGE_PATH for checkInputSource on
     * the next launch and shown in the output view.
     */
    private void checkInputBitmap(Bitmap bitmap) {
        if (!checkFace(bitmap)) {
            snakeBarShow("Face is not be detected !");
            selectInputSource();
        } else {
            if(isSource){
                sourceBitmap =  bitmap;
                sourceImgView.setImageBitmap(sourceBitmap);
            }else {
                targetBitmap = bitmap;
                BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, targetBitmap);
                targetImgView.setImageBitmap(targetBitmap);
                imgOutput.setImageBitmap(targetBitmap);
            }
        }
    }

    /**
     * Photo-mode swap: landmarks and face boxes for both images are placed in one merged bitmap,
     * the native swap edits it in place, and the right part is cut out. Only the first detected
     * face of each image is used. Any exception logs and returns null.
     */
    private Bitmap generateFakeBitmap() {

        try {

            FaceDetectionReport[] targetFaceReport = detectFace(targetBitmap);
            FaceDetectionReport[] sourceFaceReport = detectFace(sourceBitmap);

            Rect[] sourceFaceRect = null;
            if (sourceFaceReport != null)
                 sourceFaceRect = new Rect[]{sourceFaceReport[0].rect};
                PointF[] sourcePointF = DeepFakeUtil.convertPoints(sourceFaceReport[0].keyPoints);


            Rect[] targetFaceRect = null;
            if (targetFaceReport != null)
                targetFaceRect = new Rect[]{targetFaceReport[0].rect};
            PointF[] targetPointsF = DeepFakeUtil.convertPoints(targetFaceReport[0].keyPoints);



            // Holds up to 11 feature points per face, target first and source at index 11 onward,
            // so getFeaturePoints must yield no more than 11 points for the fill below.
            Point[] targetPoints = new Point[22];
            PointF[] targetFeaturePoints = DeepFakeUtil.getFeaturePoints(targetPointsF);
            for (int i = 0; i < targetFeaturePoints.length; i++) {

                targetPoints[i] = new Point(targetFeaturePoints[i].x, targetFeaturePoints[i].y);
            }


            // The source image sits right of the target in the merged bitmap, so its points are shifted by the target width
            PointF[] sourceFeaturePoints = DeepFakeUtil.getFeaturePoints(sourcePointF);
            for (int i = 0; i < sourceFeaturePoints.length; i++) {

                targetPoints[i + 11] = new Point(targetBitmap.getWidth() + sourceFeaturePoints[i].x, sourceFeaturePoints[i].y);
            }

            MatOfPoint2f points1 = new MatOfPoint2f(targetPoints);

            Log.e(TAG, "points size 1:" + targetPointsF.length);
            Log.e(TAG, "points size 2:" + sourcePointF.length);

            // Rect order matches point order: target box first, then the source box shifted right
            // by the target width. Example: target width 400 and source box left 50 gives x = 450.
            MatOfRect matOfRect = new MatOfRect(

                    new org.opencv.core.Rect(targetFaceRect[0].left, targetFaceRect[0].top, targetFaceRect[0].width(), targetFaceRect[0].height()),

                    new org.opencv.core.Rect(targetBitmap.getWidth() + sourceFaceRect[0].left, sourceFaceRect[0].top,
                            (sourceFaceRect[0].right) - sourceFaceRect[0].left,
                            (sourceFaceRect[0].bottom) - sourceFaceRect[0].top)

            );


            bitmap = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);
            Mat outputMat = new Mat();
            Utils.bitmapToMat(bitmap, outputMat);

            IFaceSwapper.swapFaces(outputMat.getNativeObjAddr(), matOfRect.getNativeObjAddr(), points1.getNativeObjAddr());
            Utils.matToBitmap(outputMat, bitmap);

            // Crops the region where the source sat. Example: target 400 wide, source 300×500
            // gives the crop (400, 0, 300, 500).
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            runOnUiThread(new Runnable() {
                public void run() {

                    Glide.with(DeepEditorActivity.this).load(bitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imgOutput);
                }
            });

            // The result also stays in the bitmap field for saveBitmap.
            return bitmap;
        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Shows the current target image in the output view.
     */
    private void showTargetOnOutput() {

        imgOutput.setImageBitmap(targetBitmap);
    }


    /**
     * Per-frame swap for GIF mode, run on the worker thread, between the fixed target and the
     * current sourceBitmap using 106 landmarks per face.
     */
    private Bitmap generateDeepFake() {

        try {

            FaceDetectionReport[] targetFaceReport = detectFace(targetBitmap);
            FaceDetectionReport[] sourceFaceReport = detectFace(sourceBitmap);
            // With no face in the frame, the frame itself is returned and added to the GIF.
            bitmap = sourceBitmap;

            if (sourceFaceReport != null && sourceFaceReport.length > 0) {

                Rect sourceFaceRect = null;
                if (sourceFaceReport != null)
                    sourceFaceRect = sourceFaceReport[0].rect;
                PointF[] sourceFacePointF = DeepFakeUtil.convertPoints(sourceFaceReport[0].keyPoints);


                Rect targetFaceRect = null;
                if (targetFaceReport != null)
                    targetFaceRect = targetFaceReport[0].rect;
                PointF[] targetFacePointF = DeepFakeUtil.convertPoints(targetFaceReport[0].keyPoints);



                // Sized for 106 landmarks, so convertPoints must return no more than 106 points
                // for the loops below.
                Point[] targetPoints = new Point[106];
                Point[] sourceFacePoints = new Point[106];

                PointF[] targetFeaturePoints = DeepFakeUtil.getFeaturePoints(targetFacePointF);
                for (int i = 0; i < targetFacePointF.length; i++) {

                    targetPoints[i] = new Point(targetFacePointF[i].x, targetFacePointF[i].y);
                }

                PointF[] sourceFaceFeaturePoints = DeepFakeUtil.getFeaturePoints(sourceFacePointF);
                for (int i = 0; i < sourceFacePointF.length; i++) {

                    sourceFacePoints[i] = new Point(sourceFacePointF[i].x, sourceFacePointF[i].y);
                }

                MatOfPoint2f targetFaceMoP = new MatOfPoint2f(targetPoints);
                MatOfPoint2f sourceFaceMoP = new MatOfPoint2f(sourceFacePoints);


                Log.e(TAG, "points size 1:" + targetFacePointF.length);
                Log.e(TAG, "points size 2:" + sourceFacePointF.length);


                Mat targetMat = new Mat();
                Utils.bitmapToMat(targetBitmap, targetMat);
                Mat sourceMat = new Mat();
                Utils.bitmapToMat(sourceBitmap, sourceMat);
                Mat outputMat = new Mat();


                // The native call fills outputMat from the two images and their landmark sets, in
                // the order target then source.
                IFaceSwapper.deepFake(targetMat.getNativeObjAddr(),sourceMat.getNativeObjAddr(),outputMat.getNativeObjAddr(),targetFaceMoP.getNativeObjAddr(),sourceFaceMoP.getNativeObjAddr());

                // Gives a bitmap the size of the frame for matToBitmap to fill with the output.
                bitmap = Bitmap.createBitmap(sourceBitmap);
                Utils.matToBitmap(outputMat, bitmap);
                // Native Mats are released every frame, so memory use does not grow across a long
                // GIF.
                targetFaceMoP.release();
                sourceFaceMoP.release();
                targetMat.release();
                sourceMat.release();
                outputMat.release();

                // The worker moves on to the next frame before the preview runs, so it keeps
                // this frame's result.
                final Bitmap result = bitmap;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Glide.with(DeepEditorActivity.this).load(result)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(imgOutput);
                    }
                });

            }
            // This value becomes the frame that generateDeepGifFake adds to the GIF.
            return bitmap;
        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * True when the detector reports at least one face; null and empty arrays both count as none.
     */
    public boolean checkFace(Bitmap bitmap){
        FaceDetectionReport[] reports = detectFace(bitmap);

        if(reports!=null && reports.length > 0)
            return true;

        return false;

    }


    /**
     * Returns the detector's array unchanged, null included; the loop reads the first 212
     * keyPoints values of each report, so every report must carry at least that many.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap){

        FaceDetectionReport[] reports = faceNN.getDetectionReport(bitmap);
        if(reports!=null)
        for (int i=0;i<reports.length;i++){

            FaceDetectionReport report = reports[i];

            // keyPoints holds 106 (x, y) pairs
            PointF[] pointFaces = new PointF[106];
            // Each step reads one (x, y) pair, e.g. j = 4 reads keyPoints[4] and keyPoints[5] into
            // pointFaces[2].
            for (int j = 0; j < 212; j+=2) {
                float x  = report.keyPoints[j];
                float y  = report.keyPoints[j+1];
                pointFaces[j/2] = new PointF(x, y);
            }

            int left = report.rect.left;
            int top = report.rect.top;
            int right = report.rect.right;
            int bottom =  report.rect.bottom;

        }
return reports;
    }


    /**
     * Writes the latest result to TMP_IMAGE_PATH and opens PublishActivity. A null bitmap means no
     * swap has produced output yet, so it stops with a toast.
     */
    private void saveBitmap() {

        try {

            if (bitmap == null) {

                snakeBarShow("Please generate deep fake photo first !");
                return;
            }
            File file = new File(AppConst.MAIN_DIR);
            if (!file.exists())
                file.mkdirs();

            // Without a subscription the bitmap goes through doStampOn before saving.
            if(!Session.SUB_MONTH_ACTIVE)
            BitmapDrawUtils.doStampOn(bitmap);

            BitmapCustomUtils.saveBitmap(AppConst.TMP_IMAGE_PATH, bitmap);

            snakeBarShow("Successfully saved in " + AppConst.TMP_IMAGE_PATH);

            Intent intent = new Intent(this, PublishActivity.class);
            // Photo mode forwards the saved image, while GIF mode forwards the GIF file that
            // generateDeepGifFake wrote instead.
            if(Session.EDIT_TYPE == 0)
                intent.putExtra("PATH_KEY", AppConst.TMP_IMAGE_PATH);

            if(Session.EDIT_TYPE == 1)
                intent.putExtra("PATH_KEY", AppConst.GIF_TMP_IMAGE_PATH);

           startActivity(intent);
        }catch (Exception ex){
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


}
