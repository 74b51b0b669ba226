/*
 * Wallet page that shows the user's photo, name and cash balance from GlobalDataManager and opens
 * the rules, withdrawal and bank card screens. On each resume it runs MultiLoginChecker.check with
 * a CashRefreshListener. When the check finishes, that listener starts a MemberInfoReloadThread,
 * which posts member_info_update and copies the returned profile fields, tags and cash into
 * GlobalDataManager. The thread then posts ShowCashRunnable to refresh the cash view on the UI
 * thread, or ShowReloadNetworkErrorRunnable on a null reply. The helpers are static nested classes
 * that reach the activity through a chain of references: runnable to thread to listener to
 * activity.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.UserTag;
import com.calravia.smp.components.CircleImageView;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WalletManagementActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private CircleImageView photoView;
    private TextView nameView;
    /**
     * Shows the cash balance; ShowCashRunnable rewrites it after a successful reload.
     */
    TextView cashView;
    private RelativeLayout walletRulesLayout, withdrawalLayout, myBankCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_management);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        photoView = (CircleImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        cashView = (TextView) findViewById(R.id.points_view);

        // userPhoto holds a path that is appended to the server host. The same drawable serves as
        // both placeholder and error image.
        Glide.with(this).load("http://203.0.113.10" + GlobalDataManager.getSharedGlobalDataManager().userPhoto).placeholder(R.drawable.empty_profile_img).error(R.drawable.empty_profile_img).into(photoView);
        nameView.setText(GlobalDataManager.getSharedGlobalDataManager().username);
        // userCash is a double, so appending "" prints it in Java's default form, e.g. 12 becomes
        // "12.0".
        cashView.setText(GlobalDataManager.getSharedGlobalDataManager().userCash + "");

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

        // Running on every resume reloads the balance whenever the page comes back to the
        // foreground, for example after the withdrawal screen closes.
        MultiLoginChecker.check(this, new CashRefreshListener(this));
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

    /**
     * Bridges the login check to the reload. It holds the activity so the reload thread can post
     * UI work back to it.
     */
    static class CashRefreshListener implements MultiLoginChecker.CheckingListener {
        final WalletManagementActivity activity;

        CashRefreshListener(final WalletManagementActivity activity) {
            this.activity = activity;
        }

        /**
         * Starts the reload on a new thread each time the check reports it has finished.
         */
        @Override
        public void onFinished() {
            (new MemberInfoReloadThread(this)).start();
        }
    }

    // Reloads the member info and refreshes the cash shown in the wallet page
    static class MemberInfoReloadThread extends Thread {
        /**
         * The only link from the thread back to the activity, used for runOnUiThread and by the
         * runnables.
         */
        final CashRefreshListener listener;

        MemberInfoReloadThread(final CashRefreshListener listener) {
            this.listener = listener;
        }

        /**
         * Fields are written to GlobalDataManager one by one, so a missing key or bad number
         * throws partway through. The exception is swallowed, leaving earlier fields updated and
         * later ones stale. For example, a non-numeric "vip_level" throws after userCash has
         * changed, so the tags are not rebuilt and the cash view is not refreshed.
         */
        @Override
        public void run() {
            HttpUtility httpUtility = new HttpUtility();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new KeyValuePair("memberid", GlobalDataManager.userId));

            HttpResponseData responseData;
            try {
                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_info_update", params);

                if (responseData != null) {
                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        final JSONObject jsonObject = new JSONObject(responseData.getResponseContent());

                        if (jsonObject.getInt("status") == UUConstants.SUCCESS) {
                            final JSONObject dataValue = jsonObject.getJSONObject("data_value");
                            GlobalDataManager.getSharedGlobalDataManager().email = dataValue.getString("email");
                            GlobalDataManager.getSharedGlobalDataManager().userPhoneNumber = dataValue.getString("phonenumber");
                            GlobalDataManager.getSharedGlobalDataManager().userCard = dataValue.getString("identitycard");
                            GlobalDataManager.getSharedGlobalDataManager().userSex = dataValue.getString("sex");
                            GlobalDataManager.getSharedGlobalDataManager().userCompanyName = dataValue.getString("company");
                            GlobalDataManager.getSharedGlobalDataManager().tradeTypeId = dataValue.getInt("trade");
                            GlobalDataManager.getSharedGlobalDataManager().tradeTypeName = dataValue.getString("trade_str");
                            GlobalDataManager.getSharedGlobalDataManager().jobTypeId = dataValue.getInt("technology");
                            GlobalDataManager.getSharedGlobalDataManager().jobTypeName = dataValue.getString("technology_str");
                            GlobalDataManager.getSharedGlobalDataManager().brief = dataValue.getString("brief");
                            // The chained assignment stores the same photo path in both
                            // avatarLocalURL and userPhoto.
                            GlobalDataManager.getSharedGlobalDataManager().avatarLocalURL = GlobalDataManager
                                    .getSharedGlobalDataManager().userPhoto = dataValue.getString("photo");
                            // Cash arrives as a string and is parsed to a double. A value like
                            // "12.50" becomes 12.5.
                            GlobalDataManager.getSharedGlobalDataManager().userCash = Double.parseDouble(dataValue
                                    .getString("cash"));
                            GlobalDataManager.getSharedGlobalDataManager().hxPsw = dataValue.getString("hx_password");
                            GlobalDataManager.getSharedGlobalDataManager().vipLevel = Integer.parseInt(dataValue
                                    .getString("vip_level"));

                            // Clearing first makes the tag list mirror the response instead of
                            // accumulating across reloads.
                            GlobalDataManager.getSharedGlobalDataManager().clearUserTags();
                            JSONArray tagJsonArray = dataValue.getJSONArray("huanxin_tag");

                            int nCountOfTags = tagJsonArray.length();
                            for (int i = 0; i < nCountOfTags; i++) {
                                JSONObject tmpTagJsonObject = tagJsonArray.getJSONObject(i);

                                UserTag userTag = new UserTag();
                                // Tag ids arrive as strings. A non-numeric id throws here and ends
                                // the whole reload.
                                userTag.id = Integer.parseInt(tmpTagJsonObject.getString("id"));
                                userTag.content = tmpTagJsonObject.getString("content");

                                GlobalDataManager.getSharedGlobalDataManager().addUserTag(userTag);
                            }

                            GlobalDataManager.getSharedGlobalDataManager().huanxinTagVersion = dataValue
                                    .getInt("huanxin_tag_version");

                            // Posted only after every field and tag is stored, so the view shows
                            // the freshly parsed cash.
                            listener.activity.runOnUiThread(new ShowCashRunnable(this));
                        }
                    }
                }
                else {
                    // Only a null reply is reported. A non-2xx status or a non-success status code
                    // is ignored silently.
                    listener.activity.runOnUiThread(new ShowReloadNetworkErrorRunnable(this));
                }
            }
            catch (Exception e) {
            }
        }
    }

    static class ShowCashRunnable implements Runnable {
        final MemberInfoReloadThread thread;

        ShowCashRunnable(final MemberInfoReloadThread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            // Reads the cash from GlobalDataManager rather than from the thread, using the same
            // double-to-string form as onCreate.
            thread.listener.activity.cashView.setText(GlobalDataManager.getSharedGlobalDataManager().userCash + "");
        }
    }

    static class ShowReloadNetworkErrorRunnable implements Runnable {
        final MemberInfoReloadThread thread;

        ShowReloadNetworkErrorRunnable(final MemberInfoReloadThread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            // Uses the activity as the toast's context, reached through the thread and its
            // listener.
            UUToast.showToast(thread.listener.activity, "网络连接错误!", Toast.LENGTH_SHORT);
        }
    }
}
