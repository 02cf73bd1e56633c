// Stand-in for Samsung IAP's listener of the item (price) list.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

public interface OnGetItemListener {
    void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemList);
}
