package com.calravia.smp.theme.life;

class LifeContributionActivity$21$2 implements Runnable {

    final LifeContributionActivity$21 task;

    LifeContributionActivity$21$2(LifeContributionActivity$21 task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.paymentPassInputLayout.setVisibility(0);
        task.activity.passField1.requestFocus();
    }
}
