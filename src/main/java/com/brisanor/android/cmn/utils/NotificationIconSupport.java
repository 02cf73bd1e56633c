/*
 * Looks up notification icon and accent color resources by name in the calling app's package at
 * runtime.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.graphics.Color;

public class NotificationIconSupport {

    public static int getNotificationIcon(Context context) {
        int resID;

        // From Lollipop on, the silhouette icon is chosen instead. Either lookup yields 0 if the
        // app lacks that drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            resID = context.getResources().getIdentifier("silhouette_notification_icon", "drawable", context.getPackageName());
        } else {
            resID = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        }
        return resID;
    }

    public static int getHighlightColor(Context context) {
        int colorResId = context.getResources().getIdentifier("cpg_accent_color","color", context.getPackageName());

        // A missing color resource gives ID 0, so white is returned.
        if (colorResId > 0)
            return context.getResources().getColor(colorResId);
        else
            return Color.WHITE;
    }
}
