/*
 * Broadcasts the badge-count action with the count, the app's package and the class of its launch
 * activity, for launchers that listen for it.
 */
package com.calravia.smp;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon, for launchers that take the badge broadcast.
 */
public class Utilities {

    public static void setAppIconBadge(Context context, int count) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent and its component, the broadcast could not name the activity
        // class, so nothing is sent.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
