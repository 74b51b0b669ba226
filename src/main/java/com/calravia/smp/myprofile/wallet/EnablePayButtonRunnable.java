/*
 * Enables the OK button of the activity held by the verify thread and sets the normal field
 * background, replacing the error background set by ShowFieldErrorBackgroundRunnable.
 */
package com.calravia.smp.myprofile.wallet;

import com.calravia.smp.R;

class EnablePayButtonRunnable implements Runnable {
	final PayPasswordVerifyThread verifyThread;
	EnablePayButtonRunnable(PayPasswordVerifyThread verifyThread) {
		this.verifyThread = verifyThread;
	}
	@Override
	public void run() {
		verifyThread.activity.pwdInputOkBtn.setEnabled(true);
		verifyThread.activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
	}
}
