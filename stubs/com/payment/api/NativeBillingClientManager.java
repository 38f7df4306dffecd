// Stand-in for the billing client (billing service, not rebuilt): it answers unpaid. It holds no
// purchase unless a test's own call to addPurchase puts one in; only such a purchase is returned,
// verified and bought.
package com.payment.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.evvemex.x.press.ai.consts.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NativeBillingClientManager {

    public static final int BILLING_RESPONSE_ERROR = 6;
    private static final String[] SUB_IDS = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
    private static final List<Purchase> purchases = new ArrayList<>();
    private static Activity activity;
    private static OnPurchaseCallBack callBack;

    public static void init(Activity activity, OnPurchaseCallBack callBack) {
        NativeBillingClientManager.activity = activity;
        NativeBillingClientManager.callBack = callBack;
    }

    /**
     * For tests only: a purchase the store holds from now on.
     */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * For tests only: the store holds no purchase again.
     */
    public static void clearPurchases() {
        purchases.clear();
    }

    public static void startSubPurchase(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(productId)) {
                callBack.onPaySuccess(Collections.singletonList(purchase));
                return;
            }
        }
        callBack.responseCode(BILLING_RESPONSE_ERROR);
    }

    public static boolean getServiceConnected() {
        return true;
    }

    public static List<Purchase> queryPurchases(String type) {
        return new ArrayList<>(purchases);
    }

    public static boolean verifyValidSignature(String json, String signature) {
        for (Purchase purchase : purchases) {
            if (purchase.getOriginalJson().equals(json) && purchase.getSignature().equals(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the purchase time under the product id, as DeepPhotoActivity.storeLocalIAP does.
     */
    public static void storeLocalIAP(Purchase purchase) {
        prefs().edit().putLong(purchase.getSku(), purchase.getPurchaseTime()).commit();
    }

    /**
     * Re-derives Session.SUB_MONTH_ACTIVE from the stored purchase times by DeepPhotoActivity's
     * rule: a product is active for the months its id names after its purchase time.
     */
    public static void checkSubscriptions() {
        Session.SUB_MONTH_ACTIVE = false;
        for (String pid : SUB_IDS) {
            long purchaseTime = prefs().getLong(pid, -1);
            if (purchaseTime != -1) {
                Calendar expiryCal = Calendar.getInstance();
                expiryCal.setTimeInMillis(purchaseTime);
                expiryCal.add(Calendar.MONTH, Integer.parseInt(pid.substring("sub_month".length())));
                if (expiryCal.getTime().after(new Date())) {
                    Session.SUB_MONTH_ACTIVE = true;
                }
            }
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
