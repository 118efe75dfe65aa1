/*
 * Gives the billing SDK's query-finished callback a type in this package.
 */
package com.example.yfpurchase;

import com.yifants.sdk.purchase.GoogleBillingUtil;

public interface YFOnQueryFinishedListener extends GoogleBillingUtil.OnQueryFinishedListener {
}
