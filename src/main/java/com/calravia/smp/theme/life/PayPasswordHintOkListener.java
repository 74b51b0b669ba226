/*
 * Positive-button handler of the dialog built by PayPasswordHintRunnable. It closes the dialog and
 * opens ChangePaymentPasswordActivity for a result under
 * LifeContributionActivity.CHANGE_PAYPWD_REQ. The "isSetPayPass" extra is false, so the activity's
 * onActivityResult can tell when the member returns from setting a password.
 */
package com.calravia.smp.theme.life;

import android.content.DialogInterface;
import android.content.Intent;

import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;

class PayPasswordHintOkListener implements DialogInterface.OnClickListener {

    final PayPasswordHintRunnable runnable;

    PayPasswordHintOkListener(PayPasswordHintRunnable runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The activity is reached through the chain listener, runnable, task, and then the
        // activity that started the check thread.
        Intent intent = new Intent(runnable.task.activity, ChangePaymentPasswordActivity.class);
        intent.putExtra("isSetPayPass", false);
        runnable.task.activity.startActivityForResult(intent,
                LifeContributionActivity.CHANGE_PAYPWD_REQ);
    }
}
