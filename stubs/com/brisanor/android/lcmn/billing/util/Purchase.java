// Stand-in for the Play billing helper's purchase record (what the store returns for a bought item), with the
// fields the app reads. Nothing is bought through the stand-in store, so no purchase record is ever made.
package com.brisanor.android.lcmn.billing.util;

public class Purchase {
    private String mItemType;
    private String mOrderId;
    private String mSku;
    private long mPurchaseTime;
    private String mOriginalJson;
    private String mSignature;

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
