/*
 * Fetches prices for the chat packs and the subscription on a worker thread, publishes them as an
 * Inventory on the main thread, and runs purchases, reporting through the four abstract callbacks
 * a screen implements. onCreate shows the wait screen until prices arrive, and getInventory
 * returns null until then. onDestroy marks the helper disposed, so a load that finishes later is
 * dropped.
 */
package com.jaltanex.smoocci.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;
import java.util.List;

public abstract class BillingHelper {

    private static final List<String> CHAT_SKUS = Arrays.asList("com.smocci.buy5chat", "com.smocci.buy10chat");
    private static final List<String> SUBSCRIPTION_SKUS = Arrays.asList("com.smocci.vip1month");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Inventory mInventory;
    private boolean mDisposed;

    public abstract void onPurchaseFinished(String sku);

    public abstract void updateUi();

    public abstract void setWaitScreen(boolean set);

    public abstract void alert(String message);

    public void onCreate(Activity activity) {
        setWaitScreen(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and only assigned to mInventory on the main thread,
                // so UI-thread readers never see it half built.
                final Inventory inventory = new Inventory();
                for (String sku : CHAT_SKUS)
                    addDetails(inventory, sku);
                for (String sku : SUBSCRIPTION_SKUS)
                    addDetails(inventory, sku);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy may run while prices are loading; the result is then dropped
                        // and no callback reaches the closed screen.
                        if (mDisposed)
                            return;
                        mInventory = inventory;
                        setWaitScreen(false);
                        updateUi();
                    }
                });
            }
        }).start();
    }

    private static void addDetails(Inventory inventory, String sku) {
        String price = InAppBillingService.getPrice(sku);
        // An SKU with no price is left out, so getSkuDetails returns null for it.
        if (price != null)
            inventory.addSkuDetails(sku, new SkuDetails(price));
    }

    public void onDestroy() {
        mDisposed = true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isSubscription(String sku) {
        return SUBSCRIPTION_SKUS.contains(sku);
    }

    public Inventory getInventory() {
        return mInventory;
    }

    public void buy(Activity activity, String sku) {
        // A true result grants the sku through onPurchaseFinished; false only shows an alert.
        if (InAppBillingService.purchase(sku))
            onPurchaseFinished(sku);
        else
            alert("Purchase not completed");
    }
}
