// Stand-in for the Play billing helper's inventory: the purchases and product details a store query returns.
package com.brisanor.android.lcmn.billing.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public Iterable<String> getPurchaseKeys() {
        return mPurchaseMap.keySet();
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.mSku, details);
    }
}
