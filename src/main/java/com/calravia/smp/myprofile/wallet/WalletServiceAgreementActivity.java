/*
 * Static screen that shows the wallet service agreement layout; its back button is the only view
 * wired here, and any click on it closes the screen with no result.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calravia.smp.R;

public class WalletServiceAgreementActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_service_agreement);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
