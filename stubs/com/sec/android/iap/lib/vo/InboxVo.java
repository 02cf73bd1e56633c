// Stand-in for Samsung IAP's inbox value: an item the user has bought.
package com.sec.android.iap.lib.vo;

public class InboxVo {
    private final String mItemId;
    private final String mType;
    private final String mPurchaseDate;
    private final String mJsonString;

    public InboxVo(String itemId, String type, String purchaseDate, String jsonString) {
        mItemId = itemId;
        mType = type;
        mPurchaseDate = purchaseDate;
        mJsonString = jsonString;
    }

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
