// Stand-in for the Play billing helper's purchase record (what the store returns for a bought item).
package com.brisanor.android.lcmn.billing.util;

public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String orderId, String sku, long purchaseTime, String originalJson, String signature) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
