package com.calravia.smp.myprofile.cart;

import android.content.DialogInterface;

class NoShipAddressDismissListener implements DialogInterface.OnClickListener {
    private final NoShipAddressRunnable outer;

    NoShipAddressDismissListener(NoShipAddressRunnable $outer) {
        outer = $outer;
    }

    public void onClick(DialogInterface dialog,
                        int which) {


        dialog.dismiss();
    }
}
