// Stand-in for the Play billing helper's product details (type and formatted price of a store item).
package com.brisanor.android.lcmn.billing.util;

public class SkuDetails {
    final String mSku;
    private final String mType;
    private final String mPrice;

    public SkuDetails(String type, String sku, String price) {
        mType = type;
        mSku = sku;
        mPrice = price;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }
}
