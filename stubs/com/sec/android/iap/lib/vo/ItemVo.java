// Stand-in for Samsung IAP's item value: an item of the store's item group with its price.
package com.sec.android.iap.lib.vo;

public class ItemVo {
    private final String mItemId;
    private final String mType;
    private final String mItemPriceString;

    public ItemVo(String itemId, String type, String itemPriceString) {
        mItemId = itemId;
        mType = type;
        mItemPriceString = itemPriceString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getType() {
        return mType;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }
}
