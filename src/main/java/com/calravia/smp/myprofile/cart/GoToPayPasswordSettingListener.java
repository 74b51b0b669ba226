/*
 * Positive-button handler of the pay-password hint dialog: it dismisses the dialog and opens
 * ChangePaymentPasswordActivity for a result. A RESULT_FIRST_USER return makes
 * ConfirmOrderActivity show the password panel.
 */
package com.calravia.smp.myprofile.cart;

import android.content.DialogInterface;
import android.content.Intent;

import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;

class GoToPayPasswordSettingListener implements DialogInterface.OnClickListener {
    private final PayPasswordHintRunnable outer;

    GoToPayPasswordSettingListener(PayPasswordHintRunnable outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog,
                        int which) {


        dialog.dismiss();

        // Built from the activity held by the hint runnable, so the result is delivered to
        // ConfirmOrderActivity.
        Intent intent = new Intent(outer.activity, ChangePaymentPasswordActivity.class);
        intent.putExtra("isSetPayPass", false);
        // Request code matches the activity's change-pay-password request
        outer.activity.startActivityForResult(intent, outer.activity.CHANGE_PAYPWD_REQ);


    }
}
