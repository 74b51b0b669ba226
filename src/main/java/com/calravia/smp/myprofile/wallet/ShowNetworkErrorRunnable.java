/*
 * Shows a short network-error toast on the activity held by the password check thread.
 */
package com.calravia.smp.myprofile.wallet;

import android.widget.Toast;

import com.calravia.smp.components.UUToast;

class ShowNetworkErrorRunnable implements Runnable {
	final PayPasswordCheckThread checkThread;
	ShowNetworkErrorRunnable(PayPasswordCheckThread checkThread) {
		this.checkThread = checkThread;
	}
	@Override
	public void run() {
		UUToast.showToast(checkThread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
	}
}
