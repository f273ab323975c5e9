/*
 * Wraps the static InAppBillingService calls for setup, inventory, purchase and consume. Each
 * public method makes its service call at once on the calling thread, builds a BillingResult
 * through result, and passes a listener callback to deliver. deliver posts that callback to a
 * Handler on the main looper. A posted callback runs only if dispose has not been called by the
 * time it runs, so results still pending at dispose are dropped.
 */
package com.bravaren.template.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * Talks to the in-app billing service. Every result is delivered to its listener on the main
 * thread. Purchases are answered directly, so handleActivityResult has nothing to handle.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    Context context;
    String publicKey;
    boolean debugLog = false;
    /**
     * Read inside the posted runnable, not when posting; nothing resets it once dispose sets it.
     */
    boolean disposed = false;
    Handler handler = new Handler(Looper.getMainLooper());

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseResult(BillingResult result, Purchase purchase);
    }

    // Called when a consume has finished.
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context ctx, String key) {
        // Keeps the application context instead of ctx itself; only its package name is used, in
        // startSetup.
        this.context = ctx.getApplicationContext();
        this.publicKey = key;
    }

    public void enableDebugLogging(boolean enable) {
        this.debugLog = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        final int response = InAppBillingService.isBillingSupported(context.getPackageName());
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result(response, "Setup"));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        List<String> skus = InAppBillingService.getPurchases();
        // Each owned SKU becomes a Purchase; a SKU listed twice leaves one entry, because
        // Inventory keys by SKU.
        for (String sku : skus) {
            inventory.addPurchase(new Purchase(sku));
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                // The inventory result always carries code 0, so it always reports success.
                listener.onQueryInventoryFinished(result(0, "Inventory refresh"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final PurchaseListener listener) {
        final int response = InAppBillingService.buy(sku);
        // A Purchase is built only for code 0; on any other code the listener receives null.
        final Purchase purchase = response == 0 ? new Purchase(sku) : null;
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(result(response, "Purchase"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final PurchaseFinishedListener listener) {
        // purchase must not be null: its SKU is read here, before anything is posted.
        final int response = InAppBillingService.consume(purchase.getSku());
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(purchase, result(response, "Consume " + purchase.getSku()));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    BillingResult result(int response, String what) {
        // For example result(3, "Purchase") gives the message "Purchase: failed", printed as
        // "BillingResult: Purchase: failed (3)" when debug logging is on.
        BillingResult result = new BillingResult(response, what + (response == 0 ? ": ok" : ": failed"));
        if (debugLog) {
            Log.d(TAG, result.toString());
        }
        return result;
    }

    void deliver(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
