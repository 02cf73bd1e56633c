/*
 * Holds one purchase record as plain values: order and product IDs, purchase time, the raw JSON
 * text and its signature. The fields are package-private, so code in the same package can read or
 * change them directly.
 */
package com.brisanor.android.lcmn.billing.util;

public class PurchaseInfo {
    String mOrderId;
    String mProductId;
    long mPurchaseTime;
    String mOriginalJson;
    String mSignature;

    public PurchaseInfo(String orderId, String productId, long purchaseTime, String originalJson, String signature) {
        mOrderId = orderId;
        mProductId = productId;
        mPurchaseTime = purchaseTime;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    /**
     * Builds a record without a signature, so getSignature returns null.
     */
    public PurchaseInfo(String orderId, String productId, long purchaseTime, String originalJson) {
        this(orderId, productId, purchaseTime, originalJson, null);
    }

    public String getOrderId() {
        return mOrderId;
    }

    /**
     * The order ID is the one field with a public setter.
     */
    public void setOrderId(String id) {
        mOrderId = id;
    }

    public String getProductId() {
        return mProductId;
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
