/*
 * Confirmation screen that shows the card description and amount passed as the string extras
 * "cardInfo" and "amount", and closes when its finish button is tapped. Both values are shown
 * exactly as received; a missing extra yields null, which is passed straight to setText.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravia.smp.R;

public class WithdrawalSuccessActivity extends Activity {
    private TextView cardInfoView, amountView;
    private TextView finishBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_success);

        String cardInfoStr = getIntent().getStringExtra("cardInfo");
        String amountStr   = getIntent().getStringExtra("amount");
        cardInfoView = (TextView) findViewById(R.id.cardInfoView);
        amountView   = (TextView) findViewById(R.id.paymentAmountView);
        cardInfoView.setText(cardInfoStr);
        amountView.setText(amountStr);

        finishBtn = (TextView) findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; no result is set for the caller.
                finish();
            }
        });
    }
}
