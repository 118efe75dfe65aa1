/*
 * Checks what the plug-in sends the game for each job by reading the messages that the UnityPlayer
 * stub logs under the tag Unity. Before each test, the GoogleBillingUtil singleton is reset by
 * reflection, an Activity is built and InitYFPurchase runs. The init messages are then kept aside
 * and the log is cleared, so each test sees only its own messages. A purchase completes only after
 * a test sets the store's private paid flag by reflection, and until then it ends canceled.
 */
package com.example.yfpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.yifants.sdk.purchase.GoogleBillingUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YFPurchaseActivityTest {

    /**
     * JUnit makes a new test object for each test, so each test also gets a new plug-in.
     */
    private final YFPurchaseActivity plugin = new YFPurchaseActivity();
    private Activity activity;
    private List<String> sentAtInit;

    @Before
    public void init() throws Exception {
        // Once the static field is null, the next getInstance builds a new store, so held
        // purchases, the paid flag and the order counter from earlier tests are gone.
        setStoreField("instance", null); // each test starts from an empty store
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.InitYFPurchase(activity, new String[] {"coins", "no_ads"}, new String[] {"vip"},
                new String[] {"coins"}, true, (YFOnQueryFinishedListener) (type, skus) -> { });
        // The init messages are saved before the log is cleared, so initReportsSetupSuccess can
        // still see them.
        sentAtInit = sent();
        ShadowLog.clear();
    }

    @Test
    public void initReportsSetupSuccess() {
        // Only one message reaches the game, so the product-list and history callbacks that the
        // stub's build fires send nothing.
        assertEquals(List.of("YFPurchaseUtil.OnSetupSuccess()"), sentAtInit);
    }

    @Test
    public void purchaseInAppUnpaidOrUnknownFails() {
        plugin.PurchaseInApp(activity, "coins");
        plugin.PurchaseInApp(activity, "gems");
        // The listed coins ends canceled and arrives as fail code 0. gems is in no list, so the
        // store fails it with 4, and that code is passed on.
        assertEquals(List.of("YFPurchaseUtil.OnPurchaseFail(0)", "YFPurchaseUtil.OnPurchaseFail(4)"), sent());
        assertTrue(inAppHeld().isEmpty());
    }

    @Test
    public void purchaseInAppPaidIsVerifiedAndNotRepeated() throws Exception {
        setStoreField("paid", true);
        plugin.PurchaseInApp(activity, "coins");
        plugin.PurchaseInApp(activity, "coins");
        // get(0) works, so the completed purchase stays held and is not consumed after
        // verification.
        Purchase held = inAppHeld().get(0);
        List<String> sent = sent();
        // The first buy sends success and then verify finish. The second finds coins held, and the
        // store's 7 arrives as OnPurchaseFailRepeat, which makes three messages.
        assertEquals(3, sent.size());
        // Both messages carry, as JSON inside the parentheses, the same orderId, sku and token as
        // the held purchase.
        for (JSONObject res : List.of(json(sent.get(0), "OnPurchaseSuccess"), json(sent.get(1), "OnVerifyFinish"))) {
            assertEquals(held.getOrderId(), res.getString("orderId"));
            assertEquals("coins", res.getString("sku"));
            assertEquals(held.getPurchaseToken(), res.getString("purchaseToken"));
        }
        assertEquals("YFPurchaseUtil.OnPurchaseFailRepeat(7)", sent.get(2));
    }

    @Test
    public void subsPlayerIsFoundBySubscriptionOnly() throws Exception {
        setStoreField("paid", true);
        plugin.PurchaseSubsApp(activity, "vip");
        plugin.PurchaseInApp(activity, "coins");
        // Both products are held, one in each list, but only the subscription sku counts.
        assertTrue(plugin.QuerryIsSubPlayer("vip"));
        assertFalse(plugin.QuerryIsSubPlayer("coins"));
    }

    @Test
    public void queryPurchasesConsumesOnlyListedSkusAndReportsAll() throws Exception {
        setStoreField("paid", true);
        plugin.PurchaseInApp(activity, "coins");
        plugin.PurchaseInApp(activity, "no_ads");
        // The purchase messages are cleared so that only the query's messages are counted.
        ShadowLog.clear();
        plugin.queryPurchasesAndUnCumsumeInapp();
        // Only coins is in the consume list given at init, so it leaves the store and no_ads stays
        // held. Both are still reported, in purchase order.
        assertEquals(1, inAppHeld().size());
        assertEquals("no_ads", inAppHeld().get(0).getSku());
        List<String> sent = sent();
        assertEquals(2, sent.size());
        assertEquals("coins", json(sent.get(0), "OnQueryUnConsumeSuccess").getString("sku"));
        assertEquals("no_ads", json(sent.get(1), "OnQueryUnConsumeSuccess").getString("sku"));
    }

    @Test
    public void queryUnConsumeOrdersReportsHeldOrFails() throws Exception {
        plugin.QueryUnConsumeOrders(activity);
        // With nothing held, the store's empty success list reaches the game as
        // OnQueryUnConsumeFail with a fixed text, not as an empty success.
        assertEquals(List.of("YFPurchaseUtil.OnQueryUnConsumeFail(未查询到相关商品)"), sent());
        setStoreField("paid", true);
        plugin.PurchaseInApp(activity, "no_ads");
        ShadowLog.clear();
        plugin.QueryUnConsumeOrders(activity);
        List<String> sent = sent();
        assertEquals(1, sent.size());
        assertEquals("no_ads", json(sent.get(0), "OnQueryUnConsumeSuccess").getString("sku"));
    }

    @Test
    public void consumedPurchaseIsNoLongerHeld() throws Exception {
        setStoreField("paid", true);
        plugin.PurchaseInApp(activity, "coins");
        // The token comes from the held purchase, so consumeAsync finds a match and removes it
        // from the in-app list.
        plugin.consumeAsync(inAppHeld().get(0).getPurchaseToken());
        assertTrue(inAppHeld().isEmpty());
    }

    /**
     * Sets a private field of GoogleBillingUtil. The static instance is set with no target object,
     * and any other field is set on the current singleton, which getInstance creates if it is
     * missing. A name that is not declared throws NoSuchFieldException.
     */
    private static void setStoreField(String name, Object value) throws Exception {
        Field field = GoogleBillingUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(name.equals("instance") ? null : GoogleBillingUtil.getInstance(), value);
    }

    private static List<Purchase> inAppHeld() {
        // The store returns a copy, so the caller reads the held list without changing it.
        return GoogleBillingUtil.getInstance().queryPurchasesInApp();
    }

    /** What the game received through UnitySendMessage, in order. */
    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        // Lines under other tags are skipped. The list keeps growing until ShadowLog.clear runs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /**
     * Fails with the message itself unless it starts with YFPurchaseUtil.method(, then parses what
     * lies between that prefix and the last character. For example,
     * YFPurchaseUtil.OnVerifyFinish({"sku":"coins"}) gives {"sku":"coins"}.
     */
    private static JSONObject json(String sent, String method) throws JSONException {
        String prefix = "YFPurchaseUtil." + method + "(";
        assertTrue(sent, sent.startsWith(prefix));
        return new JSONObject(sent.substring(prefix.length(), sent.length() - 1));
    }
}
