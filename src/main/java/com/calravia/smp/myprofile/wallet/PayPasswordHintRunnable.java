/*
 * Builds and shows an alert, on the activity held by the check thread, telling the user to set a
 * payment password under settings. Its single button is wired to PayPasswordHintOkListener.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import com.calravia.smp.R;

class PayPasswordHintRunnable implements Runnable {
	final PayPasswordCheckThread checkThread;
	PayPasswordHintRunnable(PayPasswordCheckThread checkThread) {
		this.checkThread = checkThread;
	}
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(checkThread.activity);
		//设置提示内容
		builder.setTitle("")
				.setMessage("请到［我的－设置］中设置支付密码")
				.setPositiveButton("是", new PayPasswordHintOkListener(this));

		AlertDialog alert = builder.create();
		alert.show();

		// The message view is looked up only after show(), once the dialog's views exist, and is
		// then centered and recolored with alert_txt_color.
		TextView messageView = (TextView) alert.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		messageView.setText("请到［我的－设置］中设置支付密码");
		messageView.setTextColor(checkThread.activity.getResources().getColor(R.color.alert_txt_color));
	}
}
