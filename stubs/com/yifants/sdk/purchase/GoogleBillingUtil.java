// Stand-in for the purchase SDK's billing helper, and for the Play store behind it:
// the store holds what the player bought, and answers unpaid, so a purchase flow
// of a product that the player may buy ends canceled.
package com.yifants.sdk.purchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingUtil {

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<String> skus);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String message);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode, String purchaseToken);

        void onRepeatConsume(String purchaseToken);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> purchasesList);

        void onQueryUnConsumeFail(int responseCode, String msg);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String type, int responseCode, List<Purchase> purchasesList);
    }

    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static GoogleBillingUtil instance;

    private String[] inAppSkus = {};
    private String[] subsSkus = {};
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnQueryUnConsumeOrderListener unConsumeListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryHistoryQurchaseListener historyListener;

    private final List<Purchase> inAppHeld = new ArrayList<>();
    private final List<Purchase> subsHeld = new ArrayList<>();
    private boolean paid; // unpaid: nothing but a test sets it
    private int orders;

    public static synchronized GoogleBillingUtil getInstance() {
        if (instance == null) {
            instance = new GoogleBillingUtil();
        }
        return instance;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        return this; // the stand-in logs nothing of its own
    }

    public GoogleBillingUtil setInAppSKUS(String[] inAppSkus) {
        this.inAppSkus = inAppSkus;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] subsSkus) {
        this.subsSkus = subsSkus;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        return this; // purchases are consumed when asked, never automatically
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        unConsumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        historyListener = listener;
        return this;
    }

    /**
     * Calls each listener at once, in this order, and reports the product lists as they were set
     * instead of fetching them from Play, where setup and queries answer later on another thread.
     */
    public void build(Activity activity) {
        setupListener.onSetupSuccess();
        queryListener.onQuerySuccess(BillingClient.SkuType.INAPP, Arrays.asList(inAppSkus));
        queryListener.onQuerySuccess(BillingClient.SkuType.SUBS, Arrays.asList(subsSkus));
        historyListener.onPurchaseHistoryResponse(BillingClient.SkuType.INAPP, 0, queryPurchasesInApp());
        historyListener.onPurchaseHistoryResponse(BillingClient.SkuType.SUBS, 0, queryPurchasesSubs());
    }

    public List<Purchase> queryPurchasesInApp() {
        return new ArrayList<>(inAppHeld);
    }

    public List<Purchase> queryPurchasesSubs() {
        return new ArrayList<>(subsHeld);
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(inAppSkus, inAppHeld, sku);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(subsSkus, subsHeld, sku);
    }

    /**
     * Decides on the calling thread without opening a purchase screen. An unlisted sku fails with
     * 4 and a held one with 7, and both checks come before the paid flag.
     */
    private void purchase(String[] skus, List<Purchase> held, String sku) {
        if (!Arrays.asList(skus).contains(sku)) {
            purchaseListener.onPurchaseFailed(ITEM_UNAVAILABLE);
            return;
        }
        for (Purchase purchase : held) {
            if (purchase.getSku().equals(sku)) {
                purchaseListener.onPurchaseFailed(ITEM_ALREADY_OWNED);
                return;
            }
        }
        if (!paid) {
            purchaseListener.onPurchaseCanceled();
            return;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA." + ++orders)
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString(), "");
        } catch (JSONException e) {
            purchaseListener.onPurchaseError(e.getMessage());
            return;
        }
        held.add(purchase);
        purchaseListener.onPurchaseCompleted(0, purchase);
    }

    /**
     * Only held in-app purchases are reported, always with 0, and subscriptions are never listed.
     */
    public void queryUnConsumeOrders(Activity activity) {
        List<GooglePurchase> unConsumed = new ArrayList<>();
        for (Purchase purchase : inAppHeld) {
            unConsumed.add(new GooglePurchase(purchase));
        }
        unConsumeListener.onQueryUnConsumeSuccess(0, unConsumed);
    }

    /**
     * Consumes on the calling thread, and an unknown token fails with 8 without asking any store.
     */
    public void consumeAsync(String purchaseToken) {
        for (Purchase purchase : inAppHeld) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                inAppHeld.remove(purchase);
                consumeListener.onConsumeSuccess(purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeFail(ITEM_NOT_OWNED, purchaseToken);
    }
}
