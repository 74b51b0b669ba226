/*
 * Shows the about screen with the installed package's version name and closes when the back button
 * is pressed.
 */
package com.calravia.smp.myprofile.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calravia.smp.R;

public class AboutUsActivity extends Activity implements View.OnClickListener{

	private ImageButton backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		TextView versionView = (TextView) findViewById(R.id.versionView);
		try {
			// If the package lookup throws, the exception is swallowed and the view keeps the text
			// from its layout.
			versionView.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener; the comparison ignores any other
		// view.
		if(v == backBtn){
			finish();
		}
	}
}
