package com.calravia.smp.theme.life;

import com.calravia.smp.R;

class LifeContributionActivity$20$1 implements Runnable {

    final LifeContributionActivity$20 task;

    LifeContributionActivity$20$1(LifeContributionActivity$20 task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.okBtn.setEnabled(true);
        task.activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
    }
}
