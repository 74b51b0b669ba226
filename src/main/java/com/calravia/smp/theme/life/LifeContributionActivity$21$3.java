package com.calravia.smp.theme.life;

import com.calravia.smp.components.UUToast;

class LifeContributionActivity$21$3 implements Runnable {

    final LifeContributionActivity$21 task;

    LifeContributionActivity$21$3(LifeContributionActivity$21 task) {
        this.task = task;
    }

    public void run()
    {
        UUToast.showToast(task.activity, "\u7F51\u7EDC\u8FDE\u63A5\u9519\u8BEF!", 0);
    }
}
