/*
 * Shows a short network-error toast on the activity held by the password verify thread, the
 * counterpart of ShowNetworkErrorRunnable.
 */
package com.calravia.smp.myprofile.wallet;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class ShowVerifyNetworkErrorRunnable implements Runnable {
	final PayPasswordVerifyThread verifyThread;
	ShowVerifyNetworkErrorRunnable(PayPasswordVerifyThread verifyThread) {
		this.verifyThread = verifyThread;
	}
	@Override
	public void run() {
		UUToast.showToast(verifyThread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
	}
}
