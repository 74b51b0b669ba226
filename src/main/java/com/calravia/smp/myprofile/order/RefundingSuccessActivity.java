/*
 * Confirmation screen opened after a refund succeeds: it shows the order number and price that
 * RefundingActivity passes as "orderNumber" and "price" extras. The finish button simply closes it
 * and returns to whatever screen lies below.
 */
package com.calravia.smp.myprofile.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravia.smp.R;

public class RefundingSuccessActivity extends Activity {
    String  priceStr;
    String  orderNumber;
    private TextView priceView;
    private TextView orderNumberView;

    private TextView finishBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refunding_success);
        // Both extras are null if the caller omitted them, and setText then shows empty text.
        priceStr = getIntent().getStringExtra("price");
        orderNumber = getIntent().getStringExtra("orderNumber");

        orderNumberView = (TextView)findViewById(R.id.numberView);
        priceView = (TextView)findViewById(R.id.paymentAmountView);
        orderNumberView.setText(orderNumber);
        priceView.setText(priceStr);


        finishBtn = (TextView)findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the activity ends with the default result.
                finish();
            }
        });
    }

}
