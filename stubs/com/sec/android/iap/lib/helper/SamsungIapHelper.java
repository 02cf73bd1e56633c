// Stand-in for Samsung IAP's helper, which talks to the Samsung store's billing service.
// There is no store on this machine, so it answers unpaid: every call reports an error and no purchase is ever
// granted. Each answer comes later on the main looper, as the store's would.
// Only a test's own call to setTestAnswer makes it answer, with prices; nothing makes it answer paid.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamsungIapHelper {
    private static final int ERROR_NONE = 0;
    private static final int ERROR_UNAVAILABLE = -1000;
    private static final int ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    private static SamsungIapHelper sInstance;
    private static ArrayList<ItemVo> sTestItems;

    private final Logger logger = LoggerFactory.getLogger(SamsungIapHelper.class);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null) {
            sInstance = new SamsungIapHelper();
        }
        return sInstance;
    }

    /**
     * For tests only: the store answers. The item list answers these items, the inbox is empty, and a payment
     * reports the item unavailable. Null makes the store unavailable again.
     */
    public static void setTestAnswer(ArrayList<ItemVo> items) {
        sTestItems = items;
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        final ErrorVo error = sTestItems != null ? new ErrorVo(ERROR_PRODUCT_DOES_NOT_EXIST, "Item unavailable: " + itemId) : unavailable();
        logger.info("Samsung IAP payment " + itemGroupId + "/" + itemId + ": " + error);
        mMainHandler.post(() -> listener.onPayment(error, null));
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate,
            final OnGetInboxListener listener) {
        final ErrorVo error = sTestItems != null ? new ErrorVo(ERROR_NONE, "") : unavailable();
        mMainHandler.post(() -> listener.onGetItemInbox(error, new ArrayList<InboxVo>()));
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode,
            final OnGetItemListener listener) {
        final ArrayList<ItemVo> items = sTestItems;
        final ErrorVo error = items != null ? new ErrorVo(ERROR_NONE, "") : unavailable();
        mMainHandler.post(() -> listener.onGetItem(error, items != null ? items : new ArrayList<ItemVo>()));
    }

    private static ErrorVo unavailable() {
        return new ErrorVo(ERROR_UNAVAILABLE, "Samsung in-app purchase service unavailable on device.");
    }
}
