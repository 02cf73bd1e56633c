// Stand-in for the Play billing helper's inventory: the product details a store query returns, and its purchases,
// of which there are none: nothing is ever bought through the stand-in store.
package com.brisanor.android.lcmn.billing.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return null;
    }

    public Iterable<String> getPurchaseKeys() {
        return Collections.emptyList();
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.mSku, details);
    }
}
