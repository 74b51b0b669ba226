package com.calravia.smp.theme.life;

import android.view.View;

/**
 * Runs on the UI thread once a payment password is known to exist; it reveals the password input
 * and focuses its first field for typing.
 */
class ShowPaymentInputRunnable implements Runnable {

    final PayPasswordCheckThread task;

    ShowPaymentInputRunnable(PayPasswordCheckThread task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.paymentPassInputLayout.setVisibility(View.VISIBLE);
        task.activity.passField1.requestFocus();
    }
}
