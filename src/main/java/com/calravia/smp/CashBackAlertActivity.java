/*
 * Shows a cash-back notice with the shop name, cash amount and consumed amount, all taken from the
 * launching intent's string extras. The screen stays open until its own close button calls finish,
 * because the back key does nothing here.
 */
package com.calravia.smp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CashBackAlertActivity extends Activity {

    private TextView closeBtn;

    private TextView shopNameView;
    private TextView cashAmountView;
    private TextView consumedAmountView;

    @Override
    public void onBackPressed() {
        // Back key is intentionally ignored; the alert is closed with its own button
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cash_back_alert);

        // The close button is a TextView with a click listener, and with back disabled it is the
        // only way out of this screen.
        closeBtn = (TextView)findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        shopNameView = (TextView)findViewById(R.id.shopNameView);
        cashAmountView = (TextView)findViewById(R.id.cashAmountView);
        consumedAmountView = (TextView)findViewById(R.id.consumedAmountView);

        // All three values are read as strings and shown as they are, so the caller must put them
        // as String extras already formatted for display.
        shopNameView.setText(getIntent().getStringExtra("shopName"));
        cashAmountView.setText(getIntent().getStringExtra("cashAmount"));
        consumedAmountView.setText(getIntent().getStringExtra("consumedAmount"));
    }

}
