// Stand-in for Samsung IAP's purchase value: the receipt of a finished payment, with the fields the app reads. No
// payment finishes through the stand-in store, so no purchase value is ever made.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
    private String mPurchaseId;
    private String mItemId;
    private String mPurchaseDate;
    private String mJsonString;

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
