// Stand-in for the purchase SDK's verify server: a purchase that the store completed
// with 0 is verified, any other is refused after the set number of tries.
package com.yifants.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.Purchase;

public class VerifyPurchaseUtil {

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int time, GooglePurchase purchase);
    }

    private static VerifyPurchaseUtil instance;

    private int maxVerifyTime;
    private OnVerifyPurchaseListener listener;

    public static synchronized VerifyPurchaseUtil getInstance() {
        if (instance == null) {
            instance = new VerifyPurchaseUtil();
        }
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int maxVerifyTime) {
        this.maxVerifyTime = maxVerifyTime;
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public void build(Context context) {
        // no server to connect to
    }

    /**
     * Decides at once from responseCode alone, with no server call and no retries. A refusal
     * reports maxVerifyTime as the number of tries made.
     */
    public void verifyPurchase(int responseCode, Purchase purchase) {
        GooglePurchase googlePurchase = new GooglePurchase(purchase);
        if (responseCode == 0) {
            listener.onVerifyFinish(googlePurchase);
        } else {
            listener.onVerifyError(maxVerifyTime, googlePurchase);
        }
    }
}
