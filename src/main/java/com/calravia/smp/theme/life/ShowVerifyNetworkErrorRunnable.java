/*
 * Runs on the UI thread when PayPasswordVerifyThread gets no response and shows a short toast; it
 * is the verify-side twin of ShowNetworkErrorRunnable.
 */
package com.calravia.smp.theme.life;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class ShowVerifyNetworkErrorRunnable implements Runnable {

    final PayPasswordVerifyThread task;

    ShowVerifyNetworkErrorRunnable(PayPasswordVerifyThread task) {
        this.task = task;
    }

    public void run()
    {
        UUToast.showToast(task.activity, "\u7F51\u7EDC\u8FDE\u63A5\u9519\u8BEF!", Toast.LENGTH_SHORT);
    }
}
