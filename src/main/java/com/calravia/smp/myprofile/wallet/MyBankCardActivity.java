/*
 * Displays the signed-in member's bank cards and opens screens to view or add a card. onCreate
 * wires up the buttons, the list and the progress dialog, then calls getMyBankList, which posts
 * the member id on a background thread and hands the parsed "banklist" array back to the UI
 * thread. The shared bankListData array is the only source for the adapter's rows and for item
 * clicks, so a row position is also an index into it. Child screens report success with
 * RESULT_FIRST_USER, and onActivityResult then fetches the list again.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBankCardActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private ImageButton addCardBtn;

    private RelativeLayout nocardAlertLayout;
    private ListView cardListView;
    private BankListAdapter bankListAdapter;
    /**
     * Starts as an empty array so getCount returns 0 before the first response arrives. Each
     * successful fetch replaces it on the UI thread, and the adapter and the click handler read it
     * only there.
     */
    private JSONArray bankListData = new JSONArray();
    private ProgressDialog progressDialog;

    /**
     * These request codes let onActivityResult tell which child screen finished; both child
     * screens report success with RESULT_FIRST_USER.
     */
    private static int DELETE_BANK_REQ_CODE = 100;
    private static int ADD_BANK_REQ_CODE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mybankcard);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        addCardBtn = (ImageButton)this.findViewById(R.id.addcard_btn);
        addCardBtn.setOnClickListener(this);

        nocardAlertLayout = (RelativeLayout)this.findViewById(R.id.alertLayout);
        // Stays hidden until a fetch returns an empty list, so it does not show during the first
        // load.
        nocardAlertLayout.setVisibility(View.GONE);
        cardListView = (ListView)this.findViewById(R.id.cardListView);
        bankListAdapter = new BankListAdapter(this);
        cardListView.setAdapter(bankListAdapter);
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // One row exists per array element, so the clicked position indexes
                    // bankListData directly. The chosen card reaches the detail screen through
                    // GlobalDataManager, not through intent extras.
                    GlobalDataManager.getSharedGlobalDataManager().selectedBankCardObj = bankListData.getJSONObject(i);
                    Intent intent = new Intent(MyBankCardActivity.this, BankCardDetailActivity.class);
                    startActivityForResult(intent, DELETE_BANK_REQ_CODE);
                } catch (JSONException e) {
                }
            }
        });

        // The dialog is shown only here, but every getMyBankList call dismisses it, so reloads
        // started from onActivityResult run without a visible dialog.
        progressDialog.show();
        this.getMyBankList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Fetches the list again so a card deleted on the detail screen drops out of the list.
        if (requestCode == DELETE_BANK_REQ_CODE && resultCode == RESULT_FIRST_USER) {
            this.getMyBankList();
            UUToast.showToast(this, "删除成功", Toast.LENGTH_LONG);
        } else if (requestCode == ADD_BANK_REQ_CODE && resultCode == RESULT_FIRST_USER) {
            this.getMyBankList();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == addCardBtn) {
            Intent intent = new Intent(this, AddBankCardActivity.class);
            startActivityForResult(intent, ADD_BANK_REQ_CODE);
        }
    }

    /**
     * Runs the request on a new thread and passes every view update and every change to
     * bankListData through runOnUiThread. A null response shows a short toast. A non-2xx status, a
     * status field other than SUCCESS, or any thrown exception leaves the current list unchanged.
     */
    private void getMyBankList() {
        new Thread() {
            HttpResponseData responseData;
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    this.responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/member/member_bank_list", params);
                    if (this.responseData != null) {
                        // Only 2xx responses are parsed; for any other status only the finally
                        // block runs.
                        if (this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300) {
                            final String responseContent = this.responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            int nStatus = resJsonData.getInt("status");
                            if (nStatus == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // notifyDataSetChanged is called in both branches, so
                                            // a list that is now empty also clears the old rows.
                                            bankListData = resJsonData.getJSONArray("banklist");
                                            if (bankListData.length() > 0) {
                                                nocardAlertLayout.setVisibility(View.GONE);
                                                bankListAdapter.notifyDataSetChanged();
                                            } else {
                                                nocardAlertLayout.setVisibility(View.VISIBLE);
                                                bankListAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            // getJSONArray threw before the assignment, so
                                            // bankListData keeps its earlier contents and the
                                            // adapter is not notified.
                                            nocardAlertLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                UUToast.showToast(MyBankCardActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // The finally block runs on every path, including swallowed exceptions, so the
                    // dialog is dismissed after each fetch.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    class BankListAdapter extends BaseAdapter {
        Activity context;

        public BankListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count is read live from the outer field, so replacing the array and calling
            // notifyDataSetChanged is enough to refresh the list.
            return MyBankCardActivity.this.bankListData.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = this.context.getLayoutInflater();
            final ViewHolder holder;
            // A recycled row already carries its ViewHolder in the tag, which avoids repeated
            // findViewById calls.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_bank_item, null, true);
                holder = new ViewHolder();
                holder.bankIconView = (ImageView)view.findViewById(R.id.bankIcon_view);
                holder.bankNameView = (TextView)view.findViewById(R.id.bankName_textview);
                holder.bankInfoView = (TextView)view.findViewById(R.id.bankInfo_textview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                JSONObject bankInfoObj = MyBankCardActivity.this.bankListData.getJSONObject(i);
                // The server returns a relative image path, which is appended to the host. Glide
                // loads it as a bitmap, caches it PNG-encoded at quality 50, and shows a bundled
                // drawable if the load fails.
                Glide.with(MyBankCardActivity.this).load("http://203.0.113.1" + bankInfoObj.getString("image_url"))
                    .asBitmap()
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50))
                    .error(R.drawable.ic_construction_bank)
                    .into(holder.bankIconView);

                String bankName = bankInfoObj.getString("bank_name");
                holder.bankNameView.setText(bankName);
                String bankCardName = bankInfoObj.getString("bank_card_name");
                String accountNumber = bankInfoObj.getString("account_number");
                // Only the last four digits are shown; for example, an account number ending in
                // 7890 shows "7890", then a space, then the card name.
                holder.bankInfoView.setText("尾号" + accountNumber.substring(accountNumber.length() - 4) + " " + bankCardName);
            } catch (JSONException e) {
            }

            return view;
        }



        class ViewHolder {
            ImageView bankIconView;
            TextView bankNameView;
            TextView bankInfoView;
        }
    }
}
