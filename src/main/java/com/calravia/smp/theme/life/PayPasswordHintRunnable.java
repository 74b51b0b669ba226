/*
 * Runs on the UI thread when the check thread finds no payment password. It shows an alert with an
 * empty title, a fixed message and a single positive button wired to PayPasswordHintOkListener.
 * After the dialog is shown, it centres the message and colours it with R.color.alert_txt_color.
 */
package com.calravia.smp.theme.life;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import com.calravia.smp.R;

class PayPasswordHintRunnable implements Runnable {

    final PayPasswordCheckThread task;

    PayPasswordHintRunnable(PayPasswordCheckThread task) {
        this.task = task;
    }

    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
        builder.setTitle("").setMessage("\u8BF7\u5230\uFF3B\u6211\u7684\uFF0D\u8BBE\u7F6E\uFF3D\u4E2D\u8BBE\u7F6E\u652F\u4ED8\u5BC6\u7801").setPositiveButton("\u662F", new PayPasswordHintOkListener(this));
        AlertDialog alert = builder.create();
        // The dialog's content views exist only once show() has run, so the message lookup and
        // styling below must come after it.
        alert.show();
        // android.R.id.message is the platform id of the AlertDialog's message view; a custom
        // dialog layout without it would return null here.
        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setText("\u8BF7\u5230\uFF3B\u6211\u7684\uFF0D\u8BBE\u7F6E\uFF3D\u4E2D\u8BBE\u7F6E\u652F\u4ED8\u5BC6\u7801");
        messageText.setTextColor(task.activity.getResources().getColor(R.color.alert_txt_color));
    }
}
