/*
 * Runs on the UI thread after the typed payment password passes the server check. It enables the
 * OK button and sets the field back to its normal background, replacing any error background shown
 * before.
 */
package com.calravia.smp.theme.life;

import com.calravia.smp.R;

class EnablePayButtonRunnable implements Runnable {

    final PayPasswordVerifyThread task;

    EnablePayButtonRunnable(PayPasswordVerifyThread task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.okBtn.setEnabled(true);
        task.activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
    }
}
