// Stand-in for Samsung IAP's inbox value: an item the user has bought, with the fields the app reads. Nothing is
// bought through the stand-in store, so the inbox is always empty and no inbox value is ever made.
package com.sec.android.iap.lib.vo;

public class InboxVo {
    private String mItemId;
    private String mType;
    private String mPurchaseDate;
    private String mJsonString;

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
