/*
 * Swaps a face between two photos. The target photo comes from the gallery or the camera, must
 * contain a face, and is cached at a fixed path. On each swipe a source image is loaded from
 * bundled assets or from an external folder. Both images are run through face detection, and the
 * two bitmaps plus the first face's 106 key points of each go to a native swapper, whose output is
 * shown. A swipe sets isProcessing, loads the source on the calling thread and runs the swap on a
 * new thread, which posts the result and clears the flag on the UI thread. Ads, the subscription
 * dialog and the subscription check all read Session.SUB_MONTH_ACTIVE, which is rebuilt from
 * purchase times kept in default shared preferences.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evvemex.x.press.ai.api.FaceNN;
import com.evvemex.x.press.ai.consts.AppConst;
import com.evvemex.x.press.ai.consts.Session;
import com.evvemex.x.press.ai.utils.ActionUtils;
import com.evvemex.x.press.ai.utils.BitmapCustomUtils;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

public class DeepPhotoActivity extends Activity {

    private static final String TAG = "DeepPhotoActivity";
    /**
     * Static and public so it can be set before this screen opens. 256 picks an image from the
     * gallery; any other value opens the camera with request code 258.
     */
    public static int INPUT_SOURCE = 256;
    private View progressDialog;
    private CircleProgressBar progressBar;
    private ImageView imgOutput;
    private Bitmap targetBitmap;
    private Bitmap sourceBitmap;
    /**
     * Set in changeMenuItem and cleared only after a swap finishes or fails, so swipes during a
     * running swap are ignored.
     */
    private boolean isProcessing = false;
    /**
     * Index of the current source image. Swipes move it by one and changeMenuItem writes back the
     * wrapped value.
     */
    private int menuID = 0;
    private FaceNN faceNN;
    /**
     * Last swap output, shown on screen and exported by saveBitmap. It stays null until the first
     * swap runs.
     */
    private Bitmap bitmap;
    private String path;
    private View wizardDialog;
    /**
     * Counts finished swaps for users without a subscription. checkUsage resets it to 0 when it
     * reaches 3.
     */
    private int usageCounter = 0;
    private InterstitialAd interstitial;


    /*IAP*/
    private String productID = "sub_month1";


    public void prepareAD() {
        try {
            // One interstitial is kept for the whole screen. Its listener shows the ad as soon as
            // it loads, so each showAd call leads to an ad on screen once loading ends.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });

            // This runs before the delayed checkSubscriptions in prepareSubs, so it sees whatever
            // value Session already held.
            if(!Session.SUB_MONTH_ACTIVE) {
                showAd();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void showAd() {
        // Reuses the interstitial built in prepareAD. If that was never created, the exception is
        // caught and logged.
        try {
            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void prepare() {
        /*Prepare image output */
        try {
            // imgOutput must be set here before prepareMenu attaches the swipe listener to it.
            imgOutput = findViewById(R.id.img_output);
            /*Prepare save btn*/
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitmap();
                }
            });
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
            progressDialog = findViewById(R.id.progressDialog);
            progressBar = findViewById(R.id.circleProgressBar);
            wizardDialog =  findViewById(R.id.wizardDialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The wizard shows by default. Only the "not again" button writes PHWIZARD false; the
            // OK button hides it for this visit only.
            if(prefs.getBoolean("PHWIZARD",true)){
                wizardDialog.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                    /*do not show the wizard again*/
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PHWIZARD", false);
                    editor.commit();
                }
            });
            // faceNN must exist before any picker or camera result arrives, because
            // checkInputBitmap calls detectFace on it.
            faceNN = new FaceNN();
            faceNN.initialize(this);
            checkInputSource();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void back() {
        // The dialog cannot be cancelled, so only its buttons close it. "No" just dismisses it and
        // keeps the screen.
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Back");
        alert.setMessage("Are sure you to back ?");
        alert.setCancelable(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    private void checkInputSource() {

        // A cached target is reused without a face check, because checkInputBitmap only writes
        // this file after checkFace passed.
        File file = new File(AppConst.DEFAULT_IMAGE_PATH);
        if(file.exists()){
            targetBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            Log.e(TAG,"Already image selected :"+AppConst.DEFAULT_IMAGE_PATH);
            return;
        }

        // Request codes 256 and 258 must match the branches in onActivityResult.
        if(INPUT_SOURCE == 256) {
            //Pick an image
            ActionUtils.startImageContentAction(this, 256);
        }else{
            //Take a photo
            ActionUtils.startCamera(this, 258);
        }
    }

    private void prepareMenu() {
        try {
            // Swiping up or right asks for the next source image, left or down for the previous
            // one. changeMenuItem wraps the index into range.
            imgOutput.setOnTouchListener(new OnSwipeTouchListener(this){
                public void onSwipeTop() {
                    menuID++;
                    changeMenuItem(menuID);
                }
                public void onSwipeRight() {
                    menuID++;
                    changeMenuItem(menuID);
                }
                public void onSwipeLeft() {
                    menuID--;
                    changeMenuItem(menuID);
                }
                public void onSwipeBottom() {
                    menuID--;
                    changeMenuItem(menuID);
                }

            });

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on the UI thread after each finished swap. For example, counts 1 and 2 request an ad,
     * count 3 shows the subscription dialog and resets the count to 0. Subscribers skip all of
     * this.
     */
    public void checkUsage(){
        if(!Session.SUB_MONTH_ACTIVE) {
            usageCounter++;
            if (usageCounter >= 3) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter =0;
            } else {
                showAd();
            }
        }
    }

    private void changeMenuItem(int index) {
        try {
            // Rejecting re-entry keeps one worker thread at a time writing sourceBitmap and
            // bitmap.
            if (isProcessing) {
                Log.e(TAG, "it is processing ... :" + isProcessing);
                return;
            }
            isProcessing = true;
            path = "";
            // CONTENT_SRC 0 means bundled assets. A CATEGORY_ID of -1 ignores the index and picks
            // a random asset.
            if (Session.CONTENT_SRC == 0) {
                if (Session.CATEGORY_ID != -1) {
                    // Each IMG_MENUS entry is a "folder,count" pair, so menu[1] must parse as an
                    // integer.
                    String[] menu = AppConst.IMG_MENUS[Session.CATEGORY_ID].split(",");
                    String imgName = menu[0];
                    int numberOfImgs = Integer.valueOf(menu[1]);
                    menuID =  index;
                    // Wraps in both directions. The valid range is 0..numberOfImgs-1, so with 5
                    // images a swipe below 0 gives 4 and a swipe to 5 gives 0.
                    if (menuID < 0) {
                        menuID = numberOfImgs - 1;
                    }
                    menuID = menuID >= numberOfImgs ? 0 : menuID;
                    path = "img/" + imgName + "/" + menuID + ".jpg";
                    Log.e(TAG, " path :" + path + " numberOfImgs :" + numberOfImgs + " menuID :" + menuID);
                } else {
                    path = generateTrendingImgPath();
                }
            } else {
                // For external content, CONTENT_SRC_SIZE is the count and files are named by index
                // under CONTENT_SRC_PATH, with the same wrap as the asset branch.
                int numberOfImgs = Session.CONTENT_SRC_SIZE;
                menuID = index;
                if (menuID < 0) {
                    menuID = numberOfImgs - 1;
                }
                menuID = menuID >= numberOfImgs ? 0 : menuID;
                path = Session.CONTENT_SRC_PATH + "/" + menuID + ".jpg";
                Log.e(TAG, " path :" + path + " numberOfImgs :" + numberOfImgs + " menuID :" + menuID);
            }

            // Shows the progress overlay before the source is decoded and the swap starts.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1.0f);
                }
            });
            // The source is decoded here, before the worker starts, so the worker always reads a
            // bitmap set for this path.
            if(Session.CONTENT_SRC == 0) {
                sourceBitmap = BitmapCustomUtils.getBitmapFromAsset(this, path);
            }else{
                sourceBitmap = BitmapFactory.decodeFile(path);
            }
            // The swap runs off the UI thread. Its own catch only prints, so clearing isProcessing
            // depends on generateDeepPhotoFake.
            new Thread() {
                public void run() {
                    try {
                        generateDeepPhotoFake();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Chooses a random folder and a random index in 0..count-1, the same range as the swipe path.
     */
    private String generateTrendingImgPath() {
        Random random = new Random();
        int folder = random.nextInt(AppConst.IMG_MENUS.length);
        String[] menu = AppConst.IMG_MENUS[folder].split(",");
        String imgName = menu[0];
        int numberOfImgs = Integer.valueOf(menu[1]);
        // nextInt needs a positive count, so each folder's count must be at least 1.
        int index = random.nextInt(numberOfImgs);
        String path = "img/" + imgName + File.separator + index + ".jpg";
        Log.e(TAG,"Random path :"+path);
        return path;
    }

    /**
     * Runs on the worker thread. generateDeepFake's return value is ignored and the result is read
     * from the bitmap field instead.
     */
    private void generateDeepPhotoFake() {
        try {
            snakeBarShow("AI Processing ...");
                generateDeepFake();
            // Everything after the swap runs on the UI thread: the usage count, hiding the
            // progress overlay, and showing the result. Glide skips both caches so the new bitmap
            // is loaded each time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "progress ----------------------------------------------- ::" + 100);
                    checkUsage();
                    progressBar.setProgress(100);
                    progressDialog.setVisibility(View.GONE);
                    Glide.with(DeepPhotoActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                    isProcessing = false;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // Clears the guard when an exception escapes before the UI step is posted, so later
            // swipes work again.
            isProcessing = false;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // prepare must run first, because prepareMenu needs imgOutput and the ad and billing setup
        // follow it. checkUsage needs subsView from prepareSubs, but it only runs after a swap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep);
        prepare();
        prepareMenu();
        prepareAD();
        prepareSubs();
    }

    /**
     * Subscription dialog. It is made visible by checkUsage and hidden by the ad and close
     * buttons.
     */
    private View subsView;
    private void prepareSubs() {
        try {
            subsView = findViewById(R.id.dialog_subs);
            /*Prepare buttons*/
            (findViewById(R.id.ad_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ad button and the close button both request an ad and hide the dialog.
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });
            /*Subs button*/
            (findViewById(R.id.subs_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snakeBarShow("Subscription start processing ... ");
                    // Buys whichever product selectPriceModel picked last; the default is
                    // sub_month1.
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });
            /*Close button*/
            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {

                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode: " + " code = " + code);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases);
                    // An empty or null list is ignored, and only the first purchase in the list is
                    // handled.
                    if (purchases == null || purchases.size() == 0) {
                        return;
                    }
                    Purchase purchase = purchases.get(0);
                    String productId = purchases.get(0).getSku();
                    String token = purchases.get(0).getPurchaseToken();
                    // Only a purchase whose signature checks out is stored. checkSubscriptions
                    // still runs to refresh Session and the labels.
                    boolean verified = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                    Log.d(TAG, "onPaySuccess  verification ------------------------->: " + verified);
                    /*Store local IAP*/
                    if (verified) {
                        storeLocalIAP(purchase);
                    }
                    // The billing callback's thread is not fixed here, so the view updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });

                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });

            // A Handler made in onCreate uses the main looper. After 2000 ms it queries the
            // subscriptions already owned and stores those with a valid signature and purchase
            // state 1, so earlier purchases count on a new start.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NativeBillingClientManager.getServiceConnected();
                    List<Purchase> re = NativeBillingClientManager.queryPurchases("subs");
                    if(re != null && re.size()>0){
                        for(Purchase purchase: re){
                            String productId = purchase.getSku();
                            boolean purchaseVerfiy = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            if(purchaseVerfiy && purchase.getPurchaseState() == 1) {
                                storeLocalIAP(purchase);
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });

                }
            },2000);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Takes the clicked View, as a layout onClick handler does. It highlights the matching price
     * box, clears the other three and maps index 0 to 3 to the 1, 3, 6 and 12 month products. A
     * view not in the list clears all four boxes and leaves productID as it was.
     */
    public void selectPriceModel(View v){
        try{
            int[] priceIds = new int[]{
                    R.id.subs_price1,
                    R.id.subs_price2,
                    R.id.subs_price3,
                    R.id.subs_price4,
            };

            for(int i=0; i< priceIds.length; i++){
                if(v.getId() == priceIds[i]){
                    findViewById(priceIds[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if(i==0)
                        productID = "sub_month1";
                    if(i==1)
                        productID = "sub_month3";
                    if(i==2)
                        productID = "sub_month6";
                    if(i==3)
                        productID = "sub_month12";
                }else{
                    findViewById(priceIds[i]).setBackground(null);
                }
            }
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Key is the product id and the value is the purchase time in milliseconds, so a newer
     * purchase of the same product overwrites the older one. commit writes synchronously.
     */
    public void storeLocalIAP(Purchase purchase){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(purchase.getSku(), purchase.getPurchaseTime());
        editor.commit();
    }

    /**
     * Returns -1 when no purchase of that product is stored.
     */
    public long getLocalIAP(String pid){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong(pid,-1);
    }

    /**
     * Re-derives SUB_MONTH_ACTIVE from stored purchase times, with -1 meaning none stored. The
     * expiry calendar is the purchase time plus the months the product id names, so a purchase
     * is active until that many months after it was made.
     */
    private void checkSubscriptions() {
        // Cleared first so an expired purchase turns the flag off. Any single product still active
        // turns it back on.
        Session.SUB_MONTH_ACTIVE = false;
        String[] sub_ids = new String[]{"sub_month1","sub_month3","sub_month6","sub_month12"};

        for(String pid : sub_ids) {
            long purchaseTime = getLocalIAP(pid);
            if(purchaseTime != -1) {
                Date purchaseDate = new Date(purchaseTime);
                final Calendar expiryCal = Calendar.getInstance();
                expiryCal.setTime(purchaseDate);
                // The month count is the text after "sub_month". For example, sub_month3 bought on
                // a given day stays active until three calendar months later.
                expiryCal.add(Calendar.MONTH, Integer.parseInt(pid.substring("sub_month".length())));

                final Date currentDate = new Date();
                // Active only while the expiry is strictly after now.
                if (expiryCal.getTime().after(currentDate)) {
                    Session.SUB_MONTH_ACTIVE = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.subs_h2)).setText(R.string.subs_h2_pro);
                        }
                    });

                    // Each active product marks its own label, so more than one can show as
                    // active.
                    if (pid.equals("sub_month1"))
                        ((TextView) findViewById(R.id.subs_text13)).setText(R.string.subs_active);
                    if (pid.equals("sub_month3"))
                        ((TextView) findViewById(R.id.subs_text33)).setText(R.string.subs_active);
                    if (pid.equals("sub_month6"))
                        ((TextView) findViewById(R.id.subs_text63)).setText(R.string.subs_active);
                    if (pid.equals("sub_month12"))
                        ((TextView) findViewById(R.id.subs_text123)).setText(R.string.subs_active);

                }
            }
        }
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
     * Shows a Toast despite the name. It posts to the UI thread, so worker threads can call it.
     */
    private void snakeBarShow(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepPhotoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result. A null URI or a stream that does not decode throws inside the try and is
        // only printed, and the target stays as it was. The stream is closed after either outcome.
        if (requestCode == 256) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri dataPath = data.getData();
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(dataPath);
                        targetBitmap = BitmapFactory.decodeStream(inputStream);
                        // Shrinks to a quarter of each side; for example 4000x3000 becomes
                        // 1000x750.
                        targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap, targetBitmap.getWidth() / 4, targetBitmap.getHeight() / 4);
                        checkInputBitmap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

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
            if (resultCode == RESULT_OK) {
                // Camera result. The photo is read back from CAMERA_TMP_IMAGE_PATH, resized, and
                // rotated using that same file. A cancelled result leaves the target unchanged.
                targetBitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap);
                targetBitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, targetBitmap);
                checkInputBitmap();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no face found it asks again through checkInputSource, so the user loops until a face is
     * found or they leave. A passing image is cached at DEFAULT_IMAGE_PATH for the next launch.
     */
    private void checkInputBitmap() {
        if (!checkFace(targetBitmap)) {
            snakeBarShow("Face is not be detected !");
            checkInputSource();
        } else {
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH,targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        }
    }


    /**
     * Uses only the first face of each image. The field bitmap is the shared output that
     * generateDeepPhotoFake shows and saveBitmap exports.
     */
    private Bitmap generateDeepFake() {
        try {
            FaceDetectionReport[] targetfaces = detectFace(targetBitmap);
            FaceDetectionReport[] facesSource = detectFace(sourceBitmap);
            // Set before the face check so the field always holds the unswapped source when the
            // face check fails.
            bitmap = sourceBitmap;
            // With no face in the source, the unswapped source is returned and shown.
            if (facesSource != null && facesSource.length > 0) {

                Rect sourceRect = null;
                if (facesSource != null) {
                    sourceRect = facesSource[0].rect;
                }

                PointF[] sourcePoints = DeepFakeUtil.convertPoints(facesSource[0].keyPoints);

                Rect targetRect = null;
                if (targetfaces != null) {
                    targetRect = targetfaces[0].rect;
                }
                PointF[] targetPoints = DeepFakeUtil.convertPoints(targetfaces[0].keyPoints);

                // Sized to the 106 key points that detectFace reads per face.
                Point[] pointsMat1 = new Point[106];
                Point[] pointsMat2 = new Point[106];

                DeepFakeUtil.getFeaturePoints(targetPoints);
                for (int i = 0; i < targetPoints.length; i++) {
                    pointsMat1[i] = new Point(targetPoints[i].x, targetPoints[i].y);
                }

                DeepFakeUtil.getFeaturePoints(sourcePoints);
                for (int i = 0; i < sourcePoints.length; i++) {
                    pointsMat2[i] = new Point(sourcePoints[i].x, sourcePoints[i].y);
                }

                // Target points come first, in the same order as the target and source Mats passed
                // to deepFake.
                MatOfPoint2f matOfPoint2f1 = new MatOfPoint2f(pointsMat1);
                MatOfPoint2f matOfPoint2f2 = new MatOfPoint2f(pointsMat2);

                Log.e(TAG, "points size 1:" + targetPoints.length);
                Log.e(TAG, "points size 2:" + sourcePoints.length);

                // The native swapper works on OpenCV Mats, so both bitmaps are copied in and their
                // native addresses are passed.
                final Mat mat = new Mat();
                Utils.bitmapToMat(targetBitmap, mat);

                final Mat sourceMat = new Mat();
                Utils.bitmapToMat(sourceBitmap, sourceMat);

                Mat outMat = new Mat();
                IFaceSwapper.deepFake(mat.getNativeObjAddr(), sourceMat.getNativeObjAddr(), outMat.getNativeObjAddr(), matOfPoint2f1.getNativeObjAddr(), matOfPoint2f2.getNativeObjAddr());
                // The copy gives an output bitmap with the source's size and config. matToBitmap
                // then needs outMat to match that size.
                bitmap = Bitmap.createBitmap(sourceBitmap);
                Utils.matToBitmap(outMat, bitmap);
                // Mats hold native memory, so they are released once the result is back in a Java
                // bitmap.
                matOfPoint2f1.release();
                matOfPoint2f2.release();
                mat.release();
                sourceMat.release();
                outMat.release();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(DeepPhotoActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                    }
                });
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // On failure the field bitmap keeps the unswapped source set above.
            return null;
        }
    }



    /**
     * True only for a non-null report array with at least one face.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] face = detectFace(bitmap);
        if (face != null && face.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns faceNN's reports. A null result is passed through unchanged.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        FaceDetectionReport[] detectionReports = faceNN.getDetectionReport(bitmap);
        if (detectionReports != null) {
            for (int i = 0; i < detectionReports.length; i++) {
                FaceDetectionReport tmpReport = detectionReports[i];
                final PointF[] points = new PointF[106];
                for (int j = 0; j < 106; j++) {
                    // keyPoints holds interleaved x,y pairs, so point j is at indexes 2j and 2j+1
                    // and each report needs at least 212 floats.
                    float x = tmpReport.keyPoints[j * 2];
                    float y = tmpReport.keyPoints[j * 2 + 1];
                    points[j] = new PointF(x, y);
                }

                int tmpLeft = tmpReport.rect.left;
                int tmpTop = tmpReport.rect.top;
                int tmpRight = tmpReport.rect.right;
                int tmpBottom = tmpReport.rect.bottom;
            }
        }
        return detectionReports;
    }

    /**
     * Before any swap, bitmap is null and only a message is shown. Otherwise the result is written
     * to TMP_IMAGE_PATH and PublishActivity opens with that path under "PATH_KEY".
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                snakeBarShow("Please generate deep fake photo first !");
                return;
            }
            final File dir = new File(AppConst.MAIN_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            /*Check subscriptions*/
            boolean hasSub = Session.SUB_MONTH_ACTIVE;
            BitmapCustomUtils.saveBitmap(AppConst.TMP_IMAGE_PATH, bitmap);
            final Intent intent = new Intent(this, PublishActivity.class);
            intent.putExtra("PATH_KEY", AppConst.TMP_IMAGE_PATH);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    static {
        // Loads OpenCV's native libraries when the class loads, before any Mat is created in
        // generateDeepFake.
        OpenCVLoader.initDebug();
    }

}
