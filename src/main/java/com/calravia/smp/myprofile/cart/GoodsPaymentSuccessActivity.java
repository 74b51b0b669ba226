/*
 * Shows the amount passed in the launching intent's "paymentAmount" string extra. When the finish
 * button is tapped, it returns a result to the caller and closes.
 */
package com.calravia.smp.myprofile.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravia.smp.R;

public class GoodsPaymentSuccessActivity extends Activity {
    private TextView paymentAmountView;
    private ImageView successIconView;
    private TextView finishBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_payment_success);

        paymentAmountView = (TextView)findViewById(R.id.paymentAmountView);
        Intent data = getIntent();
        paymentAmountView.setText(data.getStringExtra("paymentAmount"));

        finishBtn = (TextView)findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_FIRST_USER is the value the caller receives for a confirmed finish.
                // Leaving with the back button returns the Activity default, RESULT_CANCELED.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }
}
