/*
 * Marks the six-digit entry with the error background when the server rejects the password. Any
 * later edit resets it to normal.
 */
package com.calravia.smp.myprofile.cart;

import com.calravia.smp.R;

class ShowPassErrorBgRunnable implements Runnable {
    private final ConfirmOrderActivity activity;

    ShowPassErrorBgRunnable(ConfirmOrderActivity activity) {
        this.activity = activity;
    }

    public void run() {

        activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_error_bg);
    }
}
