/*
 * Reveals the six-digit pay-password panel when the pay-password check returns status 205.
 */
package com.calravia.smp.myprofile.cart;

import android.view.View;

class ShowPaymentPassLayoutRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    ShowPaymentPassLayoutRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.paymentPassInputLayout.setVisibility(View.VISIBLE);
    }

}
