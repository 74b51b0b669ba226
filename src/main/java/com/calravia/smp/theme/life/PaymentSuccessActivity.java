/*
 * Shows a payment confirmation screen. The type title, customer number and amount arrive as string
 * extras on the launching Intent and are copied unchanged into three text views; the finish button
 * only closes the screen.
 */
package com.calravia.smp.theme.life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravia.smp.R;

public class PaymentSuccessActivity extends Activity implements View.OnClickListener {

    private TextView finishBtn;

    private TextView numberTypeView;
    private TextView customerNumberView;
    private TextView paymentAmountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        numberTypeView = (TextView) findViewById(R.id.numberTypeView);
        customerNumberView = (TextView) findViewById(R.id.numberView);
        paymentAmountView = (TextView) findViewById(R.id.paymentAmountView);

        // No formatting is applied, so chargeAmount appears exactly as the caller wrote it, for
        // example "50.00" rather than a number converted from it.
        Intent mIntent = getIntent();
        String typeTitle = mIntent.getStringExtra("typeTitle");
        String number = mIntent.getStringExtra("number");
        String chargeAmount = mIntent.getStringExtra("chargeAmount");


        numberTypeView.setText(typeTitle);
        customerNumberView.setText(number);
        paymentAmountView.setText(chargeAmount);

        finishBtn = (TextView) findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == finishBtn) {
            finish();
        }
    }
}
