// Stand-in for the Play billing helper (in-app billing v3), which talks to the Play store's billing service.
// There is no store on this machine, so it answers unpaid: setup reports billing unavailable, queries and purchase
// flows fail, no purchase is ever granted. Each answer comes later on the main looper, as the store's would.
// Only a test's own call to setTestInventory makes it answer, with prices; nothing makes it answer paid.
package com.brisanor.android.lcmn.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static Inventory sTestInventory;

    private final Logger logger = LoggerFactory.getLogger(IabHelper.class);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: the store answers. Setup succeeds, queries answer this inventory (its prices; it holds no
     * purchase), and a purchase flow reports the item unavailable. Null makes the store unavailable again.
     */
    public static void setTestInventory(Inventory inventory) {
        sTestInventory = inventory;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = sTestInventory != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.") : unavailable();
        debug("setup: " + result);
        mMainHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchase(ITEM_TYPE_INAPP, sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchase(ITEM_TYPE_SUBS, sku, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = sTestInventory;
        final IabResult result = inventory != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.") : unavailable();
        debug("query inventory " + moreSkus + ": " + result);
        mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory != null ? inventory : new Inventory()));
    }

    /** No purchase screen is ever started here, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void purchase(String itemType, String sku, final OnIabPurchaseFinishedListener listener) {
        final IabResult result = sTestInventory == null ? unavailable()
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
        debug("purchase " + itemType + " " + sku + ": " + result);
        mMainHandler.post(() -> listener.onIabPurchaseFinished(result, null));
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void debug(String msg) {
        if (mDebugLog) {
            logger.info("In-app billing " + msg);
        }
    }
}
