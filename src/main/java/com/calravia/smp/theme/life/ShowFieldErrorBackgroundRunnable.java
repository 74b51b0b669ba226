/*
 * Runs on the UI thread when the server rejects the typed payment password and switches the field
 * to its error background; EnablePayButtonRunnable sets the normal one back.
 */
package com.calravia.smp.theme.life;

import com.calravia.smp.R;

class ShowFieldErrorBackgroundRunnable implements Runnable {

    final PayPasswordVerifyThread task;

    ShowFieldErrorBackgroundRunnable(PayPasswordVerifyThread task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_error_bg);
    }
}
