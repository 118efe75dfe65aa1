/*
 * Bridges a billing SDK to Unity: InitYFPurchase must run first, storing the consumable SKU list
 * and registering this object as the listener for setup, purchase, consume, unconsumed-order,
 * history and verify events on the two SDK singletons. Unity-facing methods then start purchases
 * or queries, and the SDK answers by calling the overridden methods here. Each callback reports to
 * Unity through UnitySendMessage on the "YFPurchaseUtil" object, mostly with a small JSON of
 * orderId, sku and purchaseToken. A completed purchase is both reported to Unity and handed on for
 * server verification, whose success later arrives in onVerifyFinish.
 */
package com.example.yfpurchase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YFPurchaseActivity implements GoogleBillingUtil.OnStartSetupFinishedListener,
            GoogleBillingUtil.OnPurchaseFinishedListener,
            GoogleBillingUtil.OnConsumeFinishedListener,
            GoogleBillingUtil.OnQueryUnConsumeOrderListener,
            VerifyPurchaseUtil.OnVerifyPurchaseListener,
            GoogleBillingUtil.OnQueryHistoryQurchaseListener
    {

        private static final String TAG = "ContentValues";

        /**
         * SKUs that queryPurchasesAndUnCumsumeInapp consumes; null until InitYFPurchase runs, and
         * while null that method returns without consuming or reporting anything.
         */
        private String[] mComsumSKUs;

        /**
         * Configures both SDK singletons; the query-finished listener comes from the caller, while
         * every other billing and verify callback is handled by this object.
         */
        public void InitYFPurchase(Activity activity, String[] InAppskus, String[] Subskus, String[] needConsumeInAppskus, boolean isDebug,
                GoogleBillingUtil.OnQueryFinishedListener queryFinishedListener) {
             mComsumSKUs = needConsumeInAppskus;
            VerifyPurchaseUtil.getInstance()
                    .setMaxVerifyTime(10)   //设置失败重连次数
                    .setOnVerifyPurchaseListener(this)
                    .build(activity);

            // With automatic consumption off, purchases are consumed only through consumeAsync,
            // which queryPurchasesAndUnCumsumeInapp calls for SKUs listed in mComsumSKUs.
            GoogleBillingUtil.getInstance()
                    .setDebugAble(isDebug)  //是否调试模式
                    //设置购买的商品id 和订阅的商品id
                    .setInAppSKUS(InAppskus)
                    .setSubsSKUS(Subskus)
                    .setAutoConsumeAsync(false)  //是否自动确认--
                    .setOnStartSetupFinishedListener(this)
                    .setOnQueryFinishedListener(queryFinishedListener)
                    .setOnQueryUnConsumeOrderListener(this)
                    .setOnPurchaseFinishedListener(this)
                    .setOnConsumeFinishedListener(this)
                    .setOnQueryHistoryQurchaseListener(this)
                    .build(activity);
        }

        /**
         * Reads the known in-app purchases synchronously, consumes those whose SKU is in
         * mComsumSKUs, and reports every purchase to Unity as OnQueryUnConsumeSuccess whether
         * consumed or not. Example: with purchases A and B and mComsumSKUs {A}, only A's token
         * goes to consumeAsync, but two messages are sent.
         */
        public void queryPurchasesAndUnCumsumeInapp()
        {
            List<Purchase> purchaseList = GoogleBillingUtil.getInstance().queryPurchasesInApp();
            if (purchaseList == null || mComsumSKUs == null)
            {
                return;
            }

             for (Purchase purchase : purchaseList)
            {
                // Linear match against the configured list; the first equal SKU ends the inner
                // loop.
                boolean isConsume = false;
                for(String sku : mComsumSKUs)
                {
                    if(purchase.getSku().equals(sku)){
                        isConsume = true;
                        break;
                    }
                }

                //需要消耗的商品
                if(isConsume){
                    // Consumption is asynchronous, so the message below is sent before
                    // onConsumeSuccess or onConsumeFail reports the outcome.
                    consumeAsync(purchase.getPurchaseToken());
                }
                // If a put throws, the keys added so far are still sent to Unity.
                JSONObject res = new JSONObject();
                try {
                    res.put("orderId",purchase.getOrderId());
                    res.put("sku",purchase.getSku());
                    res.put("purchaseToken",purchase.getPurchaseToken());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnQueryUnConsumeSuccess", res.toString());
            }
        }

        /**
         * Returns true if any current subscription purchase has exactly the given SKU, compared
         * case-sensitively with String.equals.
         */
        public boolean QuerryIsSubPlayer(String strProductID)
        {
            List<Purchase> purchaseList = GoogleBillingUtil.getInstance().queryPurchasesSubs();

            int length = purchaseList.size();
            for (int i = 0; i < length; i++) {
                if (purchaseList.get(i).getSku().equals(strProductID)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only starts the purchase flow; the result comes back through onPurchaseCompleted,
         * onPurchaseCanceled, onPurchaseFailed or onPurchaseError.
         */
        public void PurchaseInApp(Activity activity,String product)
        {
            GoogleBillingUtil.getInstance().purchaseInApp(activity, product);
        }

        public  void PurchaseSubsApp(Activity activity,String product)
        {
            GoogleBillingUtil.getInstance().purchaseSubs(activity, product);
        }

        /**
         * Asynchronous counterpart of queryPurchasesAndUnCumsumeInapp: results arrive in
         * onQueryUnConsumeSuccess or onQueryUnConsumeFail, and nothing is consumed on this path.
         */
        public void QueryUnConsumeOrders(Activity activity)
        {
            GoogleBillingUtil.getInstance().queryUnConsumeOrders(activity);
        }

        /**
         * The outcome is only logged by onConsumeSuccess or onConsumeFail; Unity is never told.
         */
        public void consumeAsync(String purchaseToken)
        {
            GoogleBillingUtil.getInstance().consumeAsync(purchaseToken);
        }




        @Override
        public void onSetupSuccess() {
            // 客户端与Google Play的连接已建立，您可以在这里查询购买。
            Log.i(TAG, "onSetupSuccess ");
            // Unity gets an empty message once the billing connection is ready.
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnSetupSuccess", "");
        }

        @Override
        public void onSetupFail(int responseCode) {
            Log.i(TAG, "onSetupFail responseCode= " + responseCode);
            // The response code goes to Unity as a decimal string.
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnSetupFail", responseCode+"");
        }

        @Override
        public void onSetupError() {
            Log.i(TAG, "onSetupError ");
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnSetupError", "");
        }

        @Override
        public void onPurchaseCompleted(int responseCode, Purchase purchase) {
            Log.i(TAG, "onPurchaseSuccess responseCode: " + responseCode);
            //支付成功回调
             if (purchase == null) {
                return;
            }
            Log.i(TAG, "onQuerySuccess details: " +
                    "sku= " + purchase.getSku() +
                    "; signature= " + purchase.getSignature() +
                    "; OrderId= " + purchase.getOrderId() +
                    "; getPurchaseToken = " + purchase.getPurchaseToken());
            JSONObject res = new JSONObject();
            try {
                 res.put("orderId",purchase.getOrderId());
                 res.put("sku",purchase.getSku());
                 res.put("purchaseToken",purchase.getPurchaseToken());
                 res.put("signature",purchase.getSignature());
                 // originalJson is parsed into a nested object rather than sent as a string; if it
                 // fails to parse, the keys added before it are still sent.
                 res.put("originalJson",new JSONObject(purchase.getOriginalJson()));
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Unity hears of success before server verification; OnVerifyFinish follows later for
            // the same order if verification succeeds.
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnPurchaseSuccess", res.toString());
            //上报服务器验证
            VerifyPurchaseUtil.getInstance().verifyPurchase(responseCode, purchase);
        }

        /**
         * Cancellation shares OnPurchaseFail and the code "0" with onPurchaseError.
         */
        @Override
        public void onPurchaseCanceled() {
            Log.i(TAG, "onPurchaseCanceled ");
            //支付取消回调
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnPurchaseFail", "0");
        }

        @Override
        public void onPurchaseFailed(int responseCode) {
            Log.i(TAG, "onPurchaseFail responseCode: " + responseCode);
            //code =7 用户已经拥有相关商品
            if (responseCode == 7) {
                UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnPurchaseFailRepeat", Integer.toString(responseCode));
            } else {
                Log.i(TAG, "onPurchaseFail ");
                //支付失败回调
                UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnPurchaseFail", Integer.toString(responseCode));
            }
        }

        /**
         * The SDK's message text is only implied by the log tag; Unity receives just "0".
         */
        @Override
        public void onPurchaseError(String message)
        {
            Log.i(TAG, "onPurchaseError ");
            //支付失败回调
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnPurchaseFail", "0");
        }


        public boolean isGooglePlayerServicesAvailable(Context context) {
            //判断是否有Google play服务
            return true;
        }

        /**
         * Sends one OnQueryUnConsumeSuccess message per purchase, then logs the count and product
         * ids; a null or empty list becomes a single OnQueryUnConsumeFail message instead.
         */
        @Override
        public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> purchasesList) {
            Log.i(TAG, "onQueryUnConsumeSuccess responseCode: " + responseCode);
            if (purchasesList != null && !purchasesList.isEmpty()) {
                // Collects product ids, one per line, only for the summary log after the loop.
                StringBuffer strBuff = new StringBuffer();

                for (GooglePurchase googlePurchase : purchasesList)
                {
                    strBuff.append(googlePurchase.getProductId() + "\n");

                    JSONObject res = new JSONObject();
                    try {
                        res.put("orderId",googlePurchase.getOrderId());
                        res.put("sku",googlePurchase.getProductId());
                        res.put("purchaseToken",googlePurchase.getPurchaseToken());
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnQueryUnConsumeSuccess", res.toString());
                }
                Log.i(TAG, "未消耗的产品数量：" + purchasesList.size() + "\n" + strBuff.toString());
            } else {
                Log.i(TAG, "未查询到相关商品");
                UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnQueryUnConsumeFail","未查询到相关商品");
            }
        }

        @Override
        public void onQueryUnConsumeFail(int responseCode, String msg) {
            Log.i(TAG, "onQueryUnConsumeFail responseCode: " + responseCode + "; msg: " + msg);
            // Forwards the SDK's message text to Unity unchanged.
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnQueryUnConsumeFail", msg);
        }

        /**
         * Only logs the history result; with a null or empty list the log shows " is empty!" in
         * place of a count.
         */
        @Override
        public void onPurchaseHistoryResponse(String type, int responseCode, List<Purchase> purchasesList) {
            Log.i(TAG, "onPurchaseHistoryResponse skuType: " + type + "; responseCode= "
                    + responseCode
                    + "; purchasesList"
                    + (purchasesList != null && !purchasesList.isEmpty() ? purchasesList.size() : " is empty!"));
            if (type.equals(BillingClient.SkuType.SUBS)) {
            //  此处可以获取cache购买信息,并且与服务器进行比对
            } else if (type.equals(BillingClient.SkuType.INAPP)) {

            }
        }

         @Override
        public void onConsumeSuccess(String purchaseToken) {
            Log.i(TAG, "onConsumeSuccess purchaseToken: " + purchaseToken);
        }

        @Override
        public void onConsumeFail(int responseCode, String purchaseToken) {
            Log.i(TAG, "onConsumeFail purchaseToken: " + purchaseToken + "; responseCode= " + responseCode);
        }

        /**
         * Sent when verification succeeds; the JSON carries the same three keys as the
         * unconsumed-order messages, with sku taken from getProductId.
         */
        @Override
        public void onVerifyFinish(GooglePurchase purchase) {
            Log.i(TAG, "onVerifyFinish 订单号："+purchase.getOrderId());

            JSONObject res = new JSONObject();
            try {
                res.put("orderId",purchase.getOrderId());
                res.put("sku",purchase.getProductId());
                res.put("purchaseToken",purchase.getPurchaseToken());
            }catch (JSONException e){
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("YFPurchaseUtil", "OnVerifyFinish", res.toString());
        }

        /**
         * Only logs, and only for a non-null purchase; Unity receives no message for a failed
         * verification attempt.
         */
        @Override
        public void onVerifyError(int time, GooglePurchase purchase) {
            if(purchase!=null)
            Log.i(TAG, "onVerifyError 订单号："+purchase.getOrderId()+"; responseCode: "+time);
        }

        @Override
        public void onRepeatConsume(String purchaseToken) {
        }

        @Override
        public void onPurchasePending(int responseCode, Purchase purchase) {
        }

}
