// Stand-in for the Google Play in-app billing service behind com.bravaren.template.billing: there is no
// store here, so it answers unpaid (every purchase fails, the inventory is empty). Only a test's own call
// to setPaid(true) makes purchases succeed; nothing in main code calls setPaid.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean paid = false;
    private static final List<String> owned = new ArrayList<String>();

    private InAppBillingService() {
    }

    /** For tests only: true makes purchases succeed; false (the default) also forgets owned items. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
        if (!isPaid) {
            owned.clear();
        }
    }

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    public static synchronized int buy(String sku) {
        if (!paid) {
            return RESULT_USER_CANCELED;
        }
        owned.add(sku);
        return RESULT_OK;
    }

    public static synchronized List<String> getPurchases() {
        return new ArrayList<String>(owned);
    }

    public static synchronized int consume(String sku) {
        return owned.remove(sku) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
