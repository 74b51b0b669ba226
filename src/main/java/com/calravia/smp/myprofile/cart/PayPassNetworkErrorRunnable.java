/*
 * Shows the short network-error toast when the six-digit password verification gets a null
 * response, with the same body as NetworkErrorRunnable.
 */
package com.calravia.smp.myprofile.cart;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class PayPassNetworkErrorRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    PayPassNetworkErrorRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        UUToast.showToast(activity, "网络连接错误!", Toast.LENGTH_SHORT);
    }
}
