/*
 * Shows the centered alert that ConfirmOrderActivity posts when the user's contact list comes back
 * empty, with one button that only closes it.
 */
package com.calravia.smp.myprofile.cart;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import com.calravia.smp.R;

class NoShipAddressRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    NoShipAddressRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("")
                .setMessage("未填写送货地址")
                .setPositiveButton("是", new NoShipAddressDismissListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only after show(), so the styling follows it, and the same text
        // is set again on that view.
        TextView messageView = (TextView)alert.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("未填写送货地址");
        messageView.setTextColor(activity.getResources().getColor(R.color.alert_txt_color));
    }

}
