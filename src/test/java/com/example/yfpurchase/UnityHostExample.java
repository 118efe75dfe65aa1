/*
 * Runs the plug-in under Robolectric against a real Activity and prints what the game would
 * receive. InitYFPurchase goes first, with the in-app list, the subscription list and the products
 * that the unconsumed-order query consumes.
 */
package com.example.yfpurchase;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's C# side: creates the plug-in and calls each job once. The store stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() {
        // Robolectric keeps log output in memory, so this prints the messages that the UnityPlayer
        // stub logs under the tag Unity.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YFPurchaseActivity plugin = new YFPurchaseActivity();
        plugin.InitYFPurchase(activity, new String[] {"coins_100", "remove_ads"}, new String[] {"vip_month"},
                new String[] {"coins_100"}, true,
                (YFOnQueryFinishedListener) (type, skus) -> System.out.println("queried " + type + ": " + skus));
        plugin.queryPurchasesAndUnCumsumeInapp();
        plugin.QueryUnConsumeOrders(activity);
        // coins_100 is listed but not held, so the unpaid store cancels the purchase, and the game
        // gets OnPurchaseFail(0).
        plugin.PurchaseInApp(activity, "coins_100");
        plugin.PurchaseSubsApp(activity, "vip_month");
        System.out.println("QuerryIsSubPlayer(vip_month) = " + plugin.QuerryIsSubPlayer("vip_month"));
        // No held purchase has this token, so the store stub fails the consume with code 8.
        plugin.consumeAsync("unknown-token");
    }
}
