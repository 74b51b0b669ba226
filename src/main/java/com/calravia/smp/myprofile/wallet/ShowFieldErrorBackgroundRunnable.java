/*
 * Puts the error background on the password field row of the activity held by the verify thread.
 * Any incomplete edit, or EnablePayButtonRunnable, restores the normal background.
 */
package com.calravia.smp.myprofile.wallet;

import com.calravia.smp.R;

class ShowFieldErrorBackgroundRunnable implements Runnable{
	final PayPasswordVerifyThread verifyThread;
	ShowFieldErrorBackgroundRunnable(PayPasswordVerifyThread verifyThread) {
		this.verifyThread = verifyThread;
	}
	@Override
	public void run() {
		verifyThread.activity.passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_error_bg);
	}
}
