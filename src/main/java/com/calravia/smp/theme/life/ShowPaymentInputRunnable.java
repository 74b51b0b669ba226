package com.calravia.smp.theme.life;

class ShowPaymentInputRunnable implements Runnable {

    final PayPasswordCheckThread task;

    ShowPaymentInputRunnable(PayPasswordCheckThread task) {
        this.task = task;
    }

    public void run()
    {
        task.activity.paymentPassInputLayout.setVisibility(0);
        task.activity.passField1.requestFocus();
    }
}
