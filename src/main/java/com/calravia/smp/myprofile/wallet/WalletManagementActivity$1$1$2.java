package com.calravia.smp.myprofile.wallet;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class WalletManagementActivity$1$1$2 implements Runnable {
    final WalletManagementActivity$1$1 thread;

    WalletManagementActivity$1$1$2(final WalletManagementActivity$1$1 thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        UUToast.showToast(thread.listener.activity, "网络连接错误!", Toast.LENGTH_SHORT);
    }
}
