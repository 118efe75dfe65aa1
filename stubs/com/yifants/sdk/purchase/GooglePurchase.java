// Stand-in for the purchase SDK's record of a purchase: its order id, product id and token.
package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;

public class GooglePurchase {

    private final String orderId;
    private final String productId;
    private final String purchaseToken;

    public GooglePurchase(Purchase purchase) {
        orderId = purchase.getOrderId();
        productId = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
