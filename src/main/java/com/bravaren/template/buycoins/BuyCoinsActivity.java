/*
 * Shows a coin shop with five fixed packs and runs in-app purchases for them through
 * BillingHelper. On create it starts billing setup, and when setup succeeds it queries the
 * inventory so that inventoryListener can consume one coin pack that is still owned. A button tap
 * launches the purchase flow with this activity as PurchaseListener, and a successful purchase is
 * consumed in onPurchaseResult. Both consume paths end in purchaseFinishedListener, which maps the
 * SKU to a base coin count, scales it by the application's coin multiplier and credits it.
 * onDestroy disposes the helper and sets the field to null, and the callbacks check that field
 * first so late results are dropped.
 */
package com.bravaren.template.buycoins;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.bravaren.template.BaseActivity;
import com.bravaren.template.R;
import com.bravaren.template.TemplateApplication;
import com.bravaren.template.Utils;
import com.bravaren.template.billing.BillingHelper;
import com.bravaren.template.billing.BillingResult;
import com.bravaren.template.billing.Inventory;
import com.bravaren.template.billing.Purchase;

public class BuyCoinsActivity extends BaseActivity implements BillingHelper.PurchaseListener {

    private static final String TAG = BuyCoinsActivity.class.getSimpleName();
    /**
     * Created in onCreate and set to null in onDestroy; null means the activity is gone, and the
     * listeners below use that to ignore callbacks that arrive afterwards.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_buy_coins);

        // Defaults to false, so the free-coins button stays unless the starting intent asks for
        // its removal; a failure while reading the extra keeps this default.
        boolean removeFreeCoinsBttn = false;
        Intent intent = getIntent();
        if (intent != null) {
            try {
                removeFreeCoinsBttn = intent.getBooleanExtra("removeFreeCoinsBttn", false);
            } catch (Exception e) {
                // ignore, use default value
            }
        }

        View view = findViewById(R.id.get_free_coins_bttn);
        if (view != null) {
            // The view is taken out of its parent rather than just hidden, so it no longer takes
            // part in the layout.
            if (removeFreeCoinsBttn) {
                ((ViewGroup) view.getParent()).removeView(view);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TemplateApplication.getInstance().openAppList(BuyCoinsActivity.this, true);
                    }
                });
            }
        }

        // Built from the application instance and its share text; the activity itself is only
        // handed over per purchase in launchPurchaseFlow.
        billingHelper = new BillingHelper(TemplateApplication.getInstance(), TemplateApplication.getInstance().getShareText());
        billingHelper.enableDebugLogging(true);

        // Setup is asynchronous: the inventory query is issued only once it reports success, and
        // the null check covers the activity having been destroyed before setup finished.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    if (billingHelper != null) {
                        try {
                            billingHelper.queryInventoryAsync(inventoryListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        final TemplateApplication application = TemplateApplication.getInstance();

        Button buy400 = (Button) findViewById(R.id.buy400);
        // Each label shows the base pack size times the coin multiplier, cast to int, which
        // truncates: with a multiplier of 1.5 this pack reads 600, and with 1.333 it reads 533.
        // The price text is a fixed literal passed to the format string.
        buy400.setText(String.format(getString(R.string.purchase_n_coins), (int) (400 * application.getCoinsMultiplier()), "0.99$"));
        findViewById(R.id.buy400).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attempt is logged before the flow starts, so it is recorded even if
                // launching throws.
                Utils.logEvent("Try to buy", "Item", application.getSku400Coins());

                try {
                    // This activity is the PurchaseListener, so the outcome arrives in
                    // onPurchaseResult; all five buttons pass the same value 10001 and differ only
                    // in SKU and label.
                    billingHelper.launchPurchaseFlow(BuyCoinsActivity.this, application.getSku400Coins(), 10001, BuyCoinsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button buy900 = (Button) findViewById(R.id.buy900);
        // Same pattern as the 400 pack: 900 times the multiplier, truncated to int, so 1.5 gives
        // 1350.
        buy900.setText(String.format(getString(R.string.purchase_n_coins), (int) (900 * application.getCoinsMultiplier()), "1.99$"));
        findViewById(R.id.buy900).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Try to buy", "Item", application.getSku900Coins());

                try {
                    billingHelper.launchPurchaseFlow(BuyCoinsActivity.this, application.getSku900Coins(), 10001, BuyCoinsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button buy2500 = (Button) findViewById(R.id.buy2500);
        buy2500.setText(String.format(getString(R.string.purchase_n_coins), (int) (2500 * application.getCoinsMultiplier()), "3.99$"));
        findViewById(R.id.buy2500).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Try to buy", "Item", application.getSku2500Coins());

                try {
                    billingHelper.launchPurchaseFlow(BuyCoinsActivity.this, application.getSku2500Coins(), 10001, BuyCoinsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button buy7000 = (Button) findViewById(R.id.buy7000);
        buy7000.setText(String.format(getString(R.string.purchase_n_coins), (int) (7000 * application.getCoinsMultiplier()), "7.99$"));
        findViewById(R.id.buy7000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Try to buy", "Item", application.getSku7000Coins());

                try {
                    billingHelper.launchPurchaseFlow(BuyCoinsActivity.this, application.getSku7000Coins(), 10001, BuyCoinsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button buy25000 = (Button) findViewById(R.id.buy25000);
        // Largest pack; with a multiplier of 1.5 the label reads 37500.
        buy25000.setText(String.format(getString(R.string.purchase_n_coins), (int) (25000 * application.getCoinsMultiplier()), "17.99$"));
        findViewById(R.id.buy25000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Try to buy", "Item", application.getSku25000Coins());

                try {
                    billingHelper.launchPurchaseFlow(BuyCoinsActivity.this, application.getSku25000Coins(), 10001, BuyCoinsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The helper is disposed after base teardown, and the field is cleared so pending billing
        // callbacks see null and return without doing work.
        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance at each activity result; the base class receives a
        // result only when the helper exists and reports it did not handle it.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseResult(final BillingResult result, final Purchase purchase) {
        // Results that come in after onDestroy are ignored.
        if (billingHelper != null) {
            // A failed purchase only shows a toast and logs a failure; no coins are credited.
            if (result.isFailure()) {
                Toast.makeText(BuyCoinsActivity.this, getString(R.string.coins_not_purchased), Toast.LENGTH_LONG).show();
                Utils.logEvent("Buy", "Result", "Failure");
            } else {
                try {
                    // Coins are not credited here: the purchase is consumed first, and crediting
                    // happens in purchaseFinishedListener once consumeAsync reports success.
                    billingHelper.consumeAsync(purchase, purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    // Consumes the first coins pack found in the inventory
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Nothing is done if the activity is gone or the inventory query failed.
            if (billingHelper == null || result.isFailure()) {
                return;
            }

            TemplateApplication application = TemplateApplication.getInstance();
            // The else-if chain consumes at most one pack per query, checked from smallest to
            // largest; if both the 400 and 900 packs are owned, only the 400 pack is consumed and
            // credited by this call.
            if (inventory.hasPurchase(application.getSku400Coins())) {
                try {
                    billingHelper.consumeAsync(inventory.getPurchase(application.getSku400Coins()), purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (inventory.hasPurchase(application.getSku900Coins())) {
                try {
                    billingHelper.consumeAsync(inventory.getPurchase(application.getSku900Coins()), purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (inventory.hasPurchase(application.getSku2500Coins())) {
                try {
                    billingHelper.consumeAsync(inventory.getPurchase(application.getSku2500Coins()), purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (inventory.hasPurchase(application.getSku7000Coins())) {
                try {
                    billingHelper.consumeAsync(inventory.getPurchase(application.getSku7000Coins()), purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (inventory.hasPurchase(application.getSku25000Coins())) {
                try {
                    billingHelper.consumeAsync(inventory.getPurchase(application.getSku25000Coins()), purchaseFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Receives the result of each consumeAsync call in this class, from both the inventory
     * recovery path and a fresh purchase, and is the only place here that credits coins.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(Purchase purchase, BillingResult result) {
            // Nothing is credited if the consumption failed or the activity was destroyed
            // meanwhile.
            if (billingHelper == null || !result.isSuccess()) {
                return;
            }

            // Stays 0 for an unrecognised SKU, which logs an error and skips crediting below.
            int coins = 0;

            TemplateApplication application = TemplateApplication.getInstance();
            if (purchase.getSku().equals(application.getSku400Coins())) {
                coins = 400;
            } else if (purchase.getSku().equals(application.getSku900Coins())) {
                coins = 900;
            } else if (purchase.getSku().equals(application.getSku2500Coins())) {
                coins = 2500;
            } else if (purchase.getSku().equals(application.getSku7000Coins())) {
                coins = 7000;
            } else if (purchase.getSku().equals(application.getSku25000Coins())) {
                coins = 25000;
            } else {
                Log.e("2zgt", "unexpected coins sku " + purchase.getSku());
            }

            if (coins > 0) {
                // Uses the same multiplier and truncation as the button labels, so the credited
                // amount matches the label: 2500 with a multiplier of 1.5 gives 3750.
                coins = (int) (coins * application.getCoinsMultiplier());

                TemplateApplication.getInstance().changeCoins(coins);

                Toast.makeText(BuyCoinsActivity.this, String.format(getString(R.string.purchased_n_coins), coins), Toast.LENGTH_LONG).show();
                Utils.logEvents("Buy", new String[]{"Item", "Result"}, new String[]{purchase.getSku(), "Success"});
            }
        }
    };

}
