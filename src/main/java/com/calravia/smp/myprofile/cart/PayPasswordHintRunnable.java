/*
 * Shows a non-cancelable alert, posted when the pay-password check returns status 204, whose only
 * button opens the password-setting screen through GoToPayPasswordSettingListener.
 */
package com.calravia.smp.myprofile.cart;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import com.calravia.smp.R;

class PayPasswordHintRunnable implements Runnable {
    /**
     * Package-visible so GoToPayPasswordSettingListener can start the setting screen from this
     * activity and read its request code.
     */
    final ConfirmOrderActivity activity;

    PayPasswordHintRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With cancelable false, back presses do not close the dialog; it closes only through its
        // button, which always opens the setting screen.
        builder.setTitle("")
                .setMessage("请到［我的－设置］中设置支付密码")
                .setPositiveButton("是", new GoToPayPasswordSettingListener(this))
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
        TextView messageView = (TextView)alert.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("请到［我的－设置］中设置支付密码");
        messageView.setTextColor(activity.getResources().getColor(R.color.alert_txt_color));
    }
}
