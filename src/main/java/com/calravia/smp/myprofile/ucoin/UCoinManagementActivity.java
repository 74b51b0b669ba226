/*
 * Shows the signed-in user's photo, name and point balance from the shared global data, and opens
 * the points rules screen or the points record list when their rows are tapped. The values are
 * read once in onCreate, so they are not refreshed while this screen stays open.
 */
package com.calravia.smp.myprofile.ucoin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.components.CircleImageView;

public class UCoinManagementActivity extends Activity implements View.OnClickListener {
	private ImageButton backBtn;
	private CircleImageView photoView;
    private TextView nameView;
    private TextView pointsView;
	
	private RelativeLayout ucoinsRulesLayout;
	private RelativeLayout ucoinsRecordLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upoint_management);
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		photoView = (CircleImageView)findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        pointsView = (TextView) findViewById(R.id.upoints_view);
        // The stored photo path is appended to the server base address; the empty profile image
        // shows while loading and on failure.
        Glide.with(this).load("http://203.0.113.10" + GlobalDataManager.getSharedGlobalDataManager().userPhoto).placeholder(R.drawable.empty_profile_img).error(R.drawable.empty_profile_img).into(photoView);
        nameView.setText(GlobalDataManager.getSharedGlobalDataManager().username);
        // Concatenating with an empty string turns the point value into text for setText.
        pointsView.setText("" + GlobalDataManager.getSharedGlobalDataManager().userUPoint);
        
		ucoinsRulesLayout = (RelativeLayout)findViewById(R.id.ucoinrules_layout);
		ucoinsRecordLayout = (RelativeLayout)findViewById(R.id.ucoinrecord_layout);

		photoView.setOnClickListener(this);
		ucoinsRulesLayout.setOnClickListener(this);
		ucoinsRecordLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == ucoinsRulesLayout) {
            Intent intent = new Intent(this, UCoinServiceAgreementActivity.class);
            startActivity(intent);

        } else if (v == ucoinsRecordLayout) {
			Intent intent = new Intent(this, UCoinsRecordActivity.class);
			startActivity(intent);
		}
	}
}
