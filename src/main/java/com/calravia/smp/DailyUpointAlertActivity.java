/*
 * Shows a daily points notice with the day's points, the wallet cash and the point balance, all
 * taken from the launching intent's string extras. The back key is ignored, so only the close
 * button finishes the screen.
 */
package com.calravia.smp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DailyUpointAlertActivity extends Activity {

    private TextView closeBtn;
    private TextView dailyUpointView;
    private TextView walletAmountView;
    private TextView upointAmountView;

    @Override
    public void onBackPressed() {
        // Back key is intentionally ignored; the alert is closed with its own button
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_upoint_alert);

        closeBtn = (TextView)findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dailyUpointView = (TextView)findViewById(R.id.dailyUpointView);
        walletAmountView = (TextView)findViewById(R.id.walletAmountView);
        upointAmountView = (TextView)findViewById(R.id.upointAmountView);

        // The extra keys differ from the view names, so the caller must use these exact keys and
        // pass String values that are already formatted.
        dailyUpointView.setText(getIntent().getStringExtra("everydayupoint"));
        walletAmountView.setText(getIntent().getStringExtra("mycash"));
        upointAmountView.setText(getIntent().getStringExtra("myupoint"));
    }

}
