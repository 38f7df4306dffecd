// Stand-in for the billing library's purchase callback (billing service, not rebuilt).
package com.payment.api;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchaseCallBack {

    void responseCode(int code);

    void onPaySuccess(List<Purchase> purchases);

    void onUserCancel();
}
