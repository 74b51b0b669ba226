/*
 * Menu screen for one managed shop. Its title is the name from GlobalDataManager's
 * shopObj4Management, and its three rows open VerifyResultActivity, DailySalesRecordActivity and
 * MonthlySalesRecordActivity. DailySalesRecordActivity reads the same shared shop object, so that
 * object is expected to be set before this screen opens. Each resume runs MultiLoginChecker.check
 * with a listener that does nothing when it finishes.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;

import org.json.JSONException;

public class ManagementItemsActivity extends Activity implements View.OnClickListener{

	private ImageButton backBtn;
	private TextView titleView;
	private RelativeLayout cashbackLayout, salesLayout, statementsLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_management_items);
		
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.titleView);
		try {
			// If the name key is missing, the title is left unchanged.
			titleView.setText(GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("name"));
		} catch (JSONException e) {
		}			
		
		cashbackLayout = (RelativeLayout) findViewById(R.id.cashbackLayout);
		cashbackLayout.setOnClickListener(this);
		salesLayout = (RelativeLayout) findViewById(R.id.salesLayout);
		salesLayout.setOnClickListener(this);
		statementsLayout = (RelativeLayout) findViewById(R.id.statementsLayout);
		statementsLayout.setOnClickListener(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
			
			@Override
			public void onFinished() {
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		if(v == backBtn){
			finish();
		}
		else if(v == cashbackLayout){
			
			Intent intent = new Intent(this, VerifyResultActivity.class);
			startActivity(intent);
			
		}
		else if(v == salesLayout){

			// No currentDate extra is passed, so DailySalesRecordActivity uses the shop's
			// current_datetime.
			Intent intent = new Intent(this, DailySalesRecordActivity.class);
			startActivity(intent);
			
		}
		else if(v == statementsLayout){
			
			Intent intent = new Intent(this, MonthlySalesRecordActivity.class);
			startActivity(intent);
			
		}
	}
}
