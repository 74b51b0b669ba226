package com.calravia.smp.theme.life;

import android.content.DialogInterface;
import android.content.Intent;

import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;

class LifeContributionActivity$21$1$1 implements DialogInterface.OnClickListener {

    final LifeContributionActivity$21$1 runnable;

    LifeContributionActivity$21$1$1(LifeContributionActivity$21$1 runnable) {
        this.runnable = runnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(runnable.task.activity, ChangePaymentPasswordActivity.class);
        intent.putExtra("isSetPayPass", false);
        runnable.task.activity.startActivityForResult(intent,
                LifeContributionActivity.CHANGE_PAYPWD_REQ);
    }
}
