/*
 * Enables the payment OK button and restores the normal field background once the six-digit pay
 * password has been verified.
 */
package com.calravia.smp.myprofile.cart;

import com.calravia.smp.R;

class EnableOkRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    EnableOkRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        activity.okBtn.setEnabled(true);
        activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
    }
}
