/*
 * Positive-button handler for the hint dialog built by PayPasswordHintRunnable. It dismisses the
 * dialog and opens ChangePaymentPasswordActivity with isSetPayPass false.
 */
package com.calravia.smp.myprofile.wallet;

import android.content.DialogInterface;
import android.content.Intent;

import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;

class PayPasswordHintOkListener implements DialogInterface.OnClickListener {
	final PayPasswordHintRunnable hintRunnable;
	PayPasswordHintOkListener(PayPasswordHintRunnable hintRunnable) {
		this.hintRunnable = hintRunnable;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent intent = new Intent(hintRunnable.checkThread.activity, ChangePaymentPasswordActivity.class);
		intent.putExtra("isSetPayPass", false);
		// The result is started from the detail activity with CHANGE_PAYPWD_REQ, so its
		// onActivityResult can reopen the password panel when setup returns RESULT_FIRST_USER.
		hintRunnable.checkThread.activity.startActivityForResult(intent, hintRunnable.checkThread.activity.CHANGE_PAYPWD_REQ);
	}
}
