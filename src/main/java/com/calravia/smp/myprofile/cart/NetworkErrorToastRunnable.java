/*
 * Shows the same short network-error toast as NetworkErrorRunnable; it is posted when the
 * pay-password existence check gets a null response.
 */
package com.calravia.smp.myprofile.cart;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class NetworkErrorToastRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    NetworkErrorToastRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        UUToast.showToast(activity, "网络连接错误!", Toast.LENGTH_SHORT);
    }
}
