/*
 * Read-only summary screen that shows a phone number, a consumed amount and a cashback amount
 * taken from intent extras, with both amounts prefixed by a yen sign. The back button is hidden,
 * so the complete button is the on-screen way out; both click branches simply finish the activity.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calravia.smp.R;

public class CashBackResultActivity extends Activity implements View.OnClickListener{
	
	private ImageButton backBtn;
	private TextView phoneNumberView, consumeAmountView, cashbackAmountView, completeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_back_result);
		
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		// Hidden, but a listener is still attached, so onClick keeps a branch for it.
		backBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		
		phoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
		consumeAmountView = (TextView) findViewById(R.id.consumeAmountView);
		cashbackAmountView = (TextView) findViewById(R.id.cashbackAmountView);
		
		phoneNumberView.setText(getIntent().getStringExtra("phonenumber"));
		// Amounts arrive as strings and are shown exactly as given, after the currency sign.
		consumeAmountView.setText("¥" + getIntent().getStringExtra("cashamount"));
		cashbackAmountView.setText("¥" + getIntent().getStringExtra("returnmoney"));
		
		completeBtn = (TextView) findViewById(R.id.completeBtn);
		completeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == backBtn){
			finish();
		}
		else if(v == completeBtn){
			finish();
		}
		
	}

}
