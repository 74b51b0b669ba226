/*
 * Makes the detail activity's six-field payment-password panel visible, using the activity held by
 * the check thread.
 */
package com.calravia.smp.myprofile.wallet;

import android.view.View;

class ShowPaymentInputRunnable implements Runnable{
	final PayPasswordCheckThread checkThread;
	ShowPaymentInputRunnable(PayPasswordCheckThread checkThread) {
		this.checkThread = checkThread;
	}
	@Override
	public void run() {
		checkThread.activity.paymentPassInputLayout.setVisibility(View.VISIBLE);
	}
}
