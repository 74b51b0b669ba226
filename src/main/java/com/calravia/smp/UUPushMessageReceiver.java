/*
 * Handles JPush broadcasts. When a registration ID arrives, it is stored. When a notification is
 * received or opened, the notification's JSON extra is read and cash back messages are routed to
 * an alert screen or the tab bar screen. onReceive dispatches by intent action to
 * processCustomMessage. That method checks a logged-in flag in default shared preferences and asks
 * checkAppRunningStatus whether the app is in the foreground, in the background or not running.
 * The registration ID goes both to the GlobalDataManager singleton and to shared preferences, and
 * custom message broadcasts are ignored.
 */
package com.calravia.smp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UUPushMessageReceiver extends BroadcastReceiver
{
    /**
     * Status codes returned by checkAppRunningStatus and compared with == in processCustomMessage;
     * only their being distinct matters.
     */
    private static int APP_TERMINATED = 0;
    private static int APP_FRONTRUNNING = 1;
    private static int APP_BGRUNNING = 2;
    public int checkAppRunningStatus(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first task in the list counts as foreground while this process is the foreground one,
        // a later match or a process behind as background, and no match as terminated. For example,
        // a match at index 2 gives APP_BGRUNNING. Current Android lists only this app's own tasks.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
        int index = 0;
        int appStatus = APP_TERMINATED;

        for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
            // contains is used rather than equals, so a task whose top package name has this
            // package name as a substring also matches.
            String packageName = runningTaskInfo.topActivity.getPackageName();
            if (packageName.contains(context.getPackageName())) {
                appStatus = (index==0 && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)?APP_FRONTRUNNING:APP_BGRUNNING;
                break;
            }
            ++index;
        }
        return appStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        // Each branch compares the action string; an action matching none of them falls through
        // and does nothing.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regID = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.e("jpush registrationid",regID);
            // The ID is kept in memory for this run and persisted below under JPushRegistrationId
            // so it outlives the process; commit writes synchronously before onReceive returns.
            GlobalDataManager.getSharedGlobalDataManager().registrationId = regID;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("JPushRegistrationId", regID);
            editor.commit();
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // custom messages are not handled
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // Both notification events share one handler; the action string passed in picks the
            // branch taken there.
            processCustomMessage(context, bundle, JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            processCustomMessage(context, bundle, JPushInterface.ACTION_NOTIFICATION_OPENED);
        }
    }

    /**
     * Acts only on payloads whose JSON type is 1. Other types, a missing key or unparsable JSON
     * end with no effect, since the JSONException is caught and dropped.
     */
    private void processCustomMessage(Context context, Bundle bundle, String notificationEventAction)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // only handles messages if the current app status is loggedin, no matter the foreground/background running.
        boolean isUserLoggedIn = sharedPreferences.getBoolean("isUserLoggedIn", false);
        if (isUserLoggedIn)
        {
            // EXTRA_EXTRA carries the notification's extra fields as a JSON string with the keys
            // type, param1, param2 and param3 read below.
            String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.e("push test",message);
            try {
                JSONObject jsonMessage = new JSONObject(message);

                int messageType = jsonMessage.getInt("type");
                int appRunningStatus = checkAppRunningStatus(context);
                // cash back messages
                if (1 == messageType)
                {
                    String cashBackShopName = jsonMessage.getString("param1");
                    String cashBackAmount = jsonMessage.getString("param3");
                    // param2 is the amount spent and param3 the cash back; only the spent amount
                    // gets the 元 suffix, so a param2 of "25" becomes "25元".
                    String consumedAmount = jsonMessage.getString("param2") + "元";

                    // On receipt, only a foreground app shows the alert at once. In the background
                    // or terminated states nothing happens here and the notification stays in the
                    // tray for the user to open.
                    if (notificationEventAction.equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED))
                    {
                        if (appRunningStatus == APP_FRONTRUNNING) {
                            Intent activityIntent = new Intent(context.getApplicationContext(), CashBackAlertActivity.class);
                            activityIntent.putExtra("shopName", cashBackShopName);
                            activityIntent.putExtra("cashAmount", cashBackAmount);
                            activityIntent.putExtra("consumedAmount", consumedAmount);
                            // The start comes from the application context rather than an
                            // Activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(activityIntent);

                            // manually clear notification because the alert is shown in the foreground
                            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                            JPushInterface.clearNotificationById(context, notificationId);
                        }
                    } else if (notificationEventAction.equals(JPushInterface.ACTION_NOTIFICATION_OPENED)) {
                        // On open, a terminated app is launched at TabBarActivity with isFromPush
                        // and the cash back extras for it to handle. A background app gets the
                        // alert directly, and a foreground app gets nothing here.
                        if (appRunningStatus == APP_TERMINATED) {
                            Intent tabBarIntent = new Intent(context.getApplicationContext(), TabBarActivity.class);
                            tabBarIntent.putExtra("isFromPush", true);
                            tabBarIntent.putExtra("shopName", cashBackShopName);
                            tabBarIntent.putExtra("cashAmount", cashBackAmount);
                            tabBarIntent.putExtra("consumedAmount", consumedAmount);
                            tabBarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tabBarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.getApplicationContext().startActivity(tabBarIntent);
                        } else if (appRunningStatus == APP_BGRUNNING) {
                            Intent activityIntent = new Intent(context.getApplicationContext(), CashBackAlertActivity.class);
                            activityIntent.putExtra("shopName", cashBackShopName);
                            activityIntent.putExtra("cashAmount", cashBackAmount);
                            activityIntent.putExtra("consumedAmount", consumedAmount);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.getApplicationContext().startActivity(activityIntent);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
    }
}
