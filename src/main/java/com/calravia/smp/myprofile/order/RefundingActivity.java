/*
 * Collects a refund request for one order and posts it to the backend. onCreate reads the price,
 * buyId and orderNumber extras, prefills the amount with the price and shows the first reason. The
 * submit button stays disabled until the description has text. A single onClick dispatches on the
 * tapped view: back cancels, the two type rows toggle their check marks, and the reason row opens
 * a picker that stores reasonId. Submit reads that reasonId and the form on a worker thread, posts
 * it, and on success opens RefundingSuccessActivity and finishes with RESULT_FIRST_USER.
 */
package com.calravia.smp.myprofile.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

public class RefundingActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private RelativeLayout noReturnTypeLayout;
    private RelativeLayout returnTypeLayout;
    private RelativeLayout refundReasonLayout;
    private ImageView noReturnCheckView;
    private ImageView returnCheckView;
    private TextView refundReasonTextView;
    private TextView amountEdit;
    private EditText descriptionEdit;
    private TextView submitBtn;

    /**
     * Index into reasonList for the chosen cause; as an int field it starts at 0, which matches
     * the label set in onCreate and the item preselected in the picker.
     */
    private int reasonId;
    /**
     * The order of these entries fixes the indices that reasonId and the picker's which argument
     * refer to; entry 0 is the default cause.
     */
    CharSequence[] reasonList = {"缺货","协商一致退款","未按照约定时间发货","其他"};

    private ProgressDialog progressDialog;

    /**
     * Filled from intent extras in onCreate; getStringExtra yields null when the caller did not
     * supply a key. priceStr and orderNumber are passed on to the success screen.
     */
    String priceStr;
    String buyId;
    String orderNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refunding);
        // Created once per activity; shown when submit is tapped and dismissed in the worker's
        // finally block.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        priceStr = getIntent().getStringExtra("price");
        buyId = getIntent().getStringExtra("buyId");
        orderNumber = getIntent().getStringExtra("orderNumber");

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        noReturnTypeLayout = (RelativeLayout)findViewById(R.id.noReturnTypeLayout);
        noReturnTypeLayout.setOnClickListener(this);

        returnTypeLayout = (RelativeLayout)findViewById(R.id.returnTypeLayout);
        returnTypeLayout.setOnClickListener(this);

        noReturnCheckView = (ImageView)findViewById(R.id.noReturnCheck);
        returnCheckView = (ImageView)findViewById(R.id.returnCheck);

        refundReasonLayout = (RelativeLayout)findViewById(R.id.refundCaseLayout);
        refundReasonLayout.setOnClickListener(this);

        refundReasonTextView = (TextView)findViewById(R.id.refundCaseTextView);
        refundReasonTextView.setText(reasonList[0]);

        amountEdit = (TextView)findViewById(R.id.amountEditText);
        // The amount sent to the server is read back from this view at submit time, so it starts
        // as the price passed in.
        amountEdit.setText(priceStr);

        descriptionEdit = (EditText)findViewById(R.id.descriptionEditText);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps submit usable only while the description is non-empty; deleting all text
                // disables it again, e.g. typing "a" enables it and erasing it disables it.
                if (s.toString().isEmpty()){
                    submitBtn.setEnabled(false);
                }else{
                    submitBtn.setEnabled(true);
                }
            }
        });

        submitBtn = (TextView)findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);
        // Starts disabled because the description begins empty and the watcher only runs on later
        // edits.
        submitBtn.setEnabled(false);
    }


    @Override
    public void onClick(View v) {
        // One listener serves every clickable view, so the source is identified by reference
        // comparison against the stored fields.
        if (v == backBtn){
            //back
            setResult(RESULT_CANCELED);
            // RESULT_CANCELED lets the caller tell that no refund was submitted.
            finish();
        }else if (v == noReturnTypeLayout){
            // The two type rows behave like a radio pair: showing one check mark hides the other
            // with GONE so it takes no space.
            noReturnCheckView.setVisibility(View.VISIBLE);
            returnCheckView.setVisibility(View.GONE);
        }else if (v == returnTypeLayout){
            noReturnCheckView.setVisibility(View.GONE);
            returnCheckView.setVisibility(View.VISIBLE);
        }else if (v == refundReasonLayout){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Passing reasonId as the checked item reopens the picker on the last choice; which is
            // an index into reasonList.
            builder.setSingleChoiceItems(reasonList, reasonId, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refundReasonTextView.setText(reasonList[which]);
                    reasonId = which;

                    // Dismissing right after the pick makes a single tap confirm the choice.
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }else if (v == submitBtn){
            //submit
            progressDialog.show();
            // The HTTP post runs off the UI thread; every view change from here is posted back
            // with runOnUiThread.
            new Thread(){
                HttpResponseData responseData;
                @Override
                public void run() {
                    try{
                        HttpUtility httpUtility = new HttpUtility();

                        String url = "http://203.0.113.10/backend/index.php/mobile/member/member_reject";

                        ArrayList<NameValuePair> params = new ArrayList<>();

                        // memberid comes from the logged-in user id kept in the shared
                        // GlobalDataManager.
                        params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                        params.add(new KeyValuePair("buyinfoid", buyId));

                        // The reason's text, not its index, is sent as the cause, so reordering
                        // reasonList changes only the picker order.
                        String reason = reasonList[reasonId].toString();

                        params.add(new KeyValuePair("cause", reason));

                        String amount = amountEdit.getText().toString();
                        params.add(new KeyValuePair("amount", amount));

                        String description = descriptionEdit.getText().toString();
                        params.add(new KeyValuePair("description", description));

                        responseData = httpUtility.sendPostData(url, params);

                        // A null response is treated as a connection failure and reported with a
                        // toast; a non-null one is checked for a 2xx status first.
                        if (responseData != null) {
                            // http response success
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                String responseContent = responseData.getResponseContent();
                                // parse the json data
                                JSONObject resJsonData = new JSONObject(responseContent);

                                // Only a JSON status equal to UUConstants.SUCCESS leads to the
                                // success screen; any other status or non-2xx code just ends with
                                // the progress dialog dismissed.
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The success screen receives the original price extra
                                            // rather than the amount text that was posted.
                                            Intent intent = new Intent(RefundingActivity.this, RefundingSuccessActivity.class);
                                            intent.putExtra("price",priceStr);
                                            intent.putExtra("orderNumber",orderNumber);
                                            RefundingActivity.this.startActivity(intent);

                                            // RESULT_FIRST_USER marks a submitted refund for the
                                            // caller, distinct from RESULT_CANCELED on back; it is
                                            // set before finish so it is delivered.
                                            setResult(RESULT_FIRST_USER);
                                            finish();
                                        }
                                    });
                                }
                            }
                        } else {
                            // http response failure
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(RefundingActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e){
                    } finally {
                        // finally runs on every path, including a JSON parse exception, so the
                        // progress dialog is always dismissed.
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
    }

}
