/*
 * Positive-button handler of the no-address alert, which only dismisses the dialog and leaves the
 * address views unchanged.
 */
package com.calravia.smp.myprofile.cart;

import android.content.DialogInterface;

class NoShipAddressDismissListener implements DialogInterface.OnClickListener {
    private final NoShipAddressRunnable outer;

    NoShipAddressDismissListener(NoShipAddressRunnable outer) {
        this.outer = outer;
    }

    public void onClick(DialogInterface dialog,
                        int which) {


        dialog.dismiss();
    }
}
