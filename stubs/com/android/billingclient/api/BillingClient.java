// Stand-in for Google Play Billing's client: only the product types that the plug-in names.
package com.android.billingclient.api;

/**
 * Only the product type names are here, while the library's client also connects to Play and runs
 * purchases.
 */
public final class BillingClient {

    private BillingClient() {
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
