package com.calravia.smp.myprofile.wallet;

import com.calravia.smp.GlobalDataManager;

class WalletManagementActivity$1$1$1 implements Runnable {
    final WalletManagementActivity$1$1 thread;

    WalletManagementActivity$1$1$1(final WalletManagementActivity$1$1 thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.listener.activity.pointsView.setText(GlobalDataManager.getSharedGlobalDataManager().userCash + "");
    }
}
