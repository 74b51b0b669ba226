/*
 * Asks the server whether the logged-in member's session is still valid on this device. check
 * posts the member id, the push registration id and a device type from GlobalDataManager on a
 * worker thread, and calls the listener when the status is SUCCESS. For any other status it shows
 * an alert that cannot be cancelled, whose button signs the user out in preferences and in
 * GlobalDataManager before opening SigninActivity. Network and parse failures show a toast, and
 * the progress dialog is dismissed on every path.
 */
package com.calravia.smp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MultiLoginChecker {

    /**
     * Called for a valid session. It runs on the worker thread, not the UI thread, so any UI work
     * inside it must be posted back.
     */
    public interface CheckingListener {
        void onFinished();
    }

    public static void check(final Activity activity, final CheckingListener listener) {

        // When no user is logged in, nothing happens at all: no request, no dialog and no listener
        // call.
        if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
            // A new dialog is created for each call and captured by the thread, so the finally
            // block dismisses this exact instance.
            final ProgressDialog progressDialog = UUProgressDialog.getProgressDialog(activity);
            progressDialog.show();

            new Thread() {

                HttpResponseData      responseData;

                public void run() {

                    List<NameValuePair> params   = new ArrayList<NameValuePair>();
                    String              userId   = GlobalDataManager.getSharedGlobalDataManager().userId;
                    params.add(new KeyValuePair("memberid", userId));

                    // registrationId, which the splash screen loads from preferences with a null
                    // default, is sent as the device id.
                    String              deviceId = GlobalDataManager.getSharedGlobalDataManager().registrationId;
                    params.add(new KeyValuePair("deviceid", deviceId));

                    // The device type is always sent as the fixed value "1".
                    params.add(new KeyValuePair("devicetype", "1"));

                    HttpUtility httpUtility = new HttpUtility();

                    try {

                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_login", params);

                        if (responseData != null) {

                            // Only 2xx replies are parsed; other status codes fall through to the
                            // network-error toast below.
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                String res = responseData.getResponseContent();

                                JSONObject resJsonData = new JSONObject(res);

                                int statusCode = resJsonData.getInt("status");

                                // SUCCESS means the session still belongs to this device; any
                                // other status is treated as a login on another device.
                                if (statusCode == UUConstants.SUCCESS) {
                                    listener.onFinished();
                                } else {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            // The title is set empty and the dialog cannot be
                                            // cancelled, so the user can leave it only through the
                                            // positive button.
                                            builder.setTitle("")
                                            .setMessage("您的账号已在另一台设备上登录，如不是本人操作，请您及时修改密码！")
                                            .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    dialogInterface.dismiss();

                                                    // Preferences are cleared first with commit, which
                                                    // writes at once, and the in-memory state after
                                                    // that. This way both a restart and the running app
                                                    // see the signed-out user before SigninActivity
                                                    // opens.
                                                    SharedPreferences      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                                    SharedPreferences.Editor editor        = sharedPreferences.edit();

                                                    editor.putBoolean("isUserLoggedIn", false);
                                                    editor.putString("userId", "-1");
                                                    editor.commit();

                                                    GlobalDataManager.getSharedGlobalDataManager().userId = "-1";
                                                    GlobalDataManager.getSharedGlobalDataManager().isLoggedIn = false;
                                                    Intent intent = new Intent(activity, SigninActivity.class);
                                                    activity.startActivity(intent);
                                                }
                                            }).setCancelable(false);

                                            AlertDialog alert = builder.create();
                                            alert.show();

                                            // Take the alert message text view
                                            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                                            // The message view is fetched only after show, because
                                            // the dialog's views exist only then; its text is set
                                            // again with centred gravity and the app's alert
                                            // colour.
                                            messageText.setGravity(Gravity.CENTER);
                                            messageText.setText("您的账号已在另一台设备上登录，如不是本人操作，请您及时修改密码！");

                                            messageText.setTextColor(activity.getResources().getColor(R.color.alert_txt_color));
                                        }
                                    });
                                }
                            } else {
                                // A non-2xx status shows the same toast as a null response or an
                                // exception.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(activity, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(activity, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception, including a JSON parse error or a missing status, ends
                        // here with a toast and no listener call.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(activity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    } finally {
                        // Posted from finally, so the dialog closes on every path, after any toast
                        // or alert already queued above.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
