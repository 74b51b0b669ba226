package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.components.CircleImageView;

public class WalletManagementActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private CircleImageView photoView;
    private TextView nameView;
    TextView pointsView;
    private RelativeLayout walletRulesLayout, withdrawalLayout, myBankCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_management);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        photoView = (CircleImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        pointsView = (TextView) findViewById(R.id.points_view);

        Glide.with(this).load("http://203.0.113.10" + GlobalDataManager.getSharedGlobalDataManager().userPhoto).placeholder(R.drawable.empty_profile_img).error(R.drawable.empty_profile_img).into(photoView);
        nameView.setText(GlobalDataManager.getSharedGlobalDataManager().username);
        pointsView.setText(GlobalDataManager.getSharedGlobalDataManager().userCash + "");

        walletRulesLayout = (RelativeLayout) findViewById(R.id.walletrules_layout);
        withdrawalLayout = (RelativeLayout) findViewById(R.id.withdrawal_layout);
        myBankCardLayout = (RelativeLayout) findViewById(R.id.mybankcard_layout);

        photoView.setOnClickListener(this);
        walletRulesLayout.setOnClickListener(this);
        withdrawalLayout.setOnClickListener(this);
        myBankCardLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MultiLoginChecker.check(this, new WalletManagementActivity$1(this));
    }

    @Override
    public void onClick(View v) {
        if(v == backBtn)
            finish();
        else if(v == photoView) {
            // tapping the photo does nothing here
        }
        else if(v == walletRulesLayout) {
            Intent intent = new Intent(this, WalletServiceAgreementActivity.class);
            startActivity(intent);
        }
        else if(v == withdrawalLayout) {
            Intent intent = new Intent(this, WalletWithdrawalActivity.class);
            startActivity(intent);
        }
        else if(v == myBankCardLayout){
            Intent intent = new Intent(this, MyBankCardActivity.class);
            startActivity(intent);
        }
    }
}
