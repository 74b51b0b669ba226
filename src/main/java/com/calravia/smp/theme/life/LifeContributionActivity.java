/*
 * Runs a bill-payment screen with three forms (phone top-up, electricity and water), picked with a
 * segmented control, that share one recharge button; each form enables that button only when its
 * own fields are filled. Pressing recharge goes through MultiLoginChecker when the user is logged
 * in, or opens SigninActivity and resumes in onActivityResult when that returns RESULT_FIRST_USER;
 * both routes end in IsSetPayPassword, which starts a PayPasswordCheckThread. The six-box payment
 * password panel is made visible here only from onActivityResult. Once every box holds one
 * character, the boxes are joined into payPassword and a PayPasswordVerifyThread is started. OK
 * then posts the visible form's data on a background thread, and on a success status opens
 * PaymentSuccessActivity and finishes.
 */
package com.calravia.smp.theme.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.SegmentedGroup;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and its own listener for the bill-type control,
 * so onClick and onCheckedChanged tell the sources apart by comparing the view or checked id.
 */
public class LifeContributionActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
    /**
     * Request code for the sign-in screen started from the recharge button; it must differ from
     * CHANGE_PAYPWD_REQ (101 vs 100) so onActivityResult can tell the two results apart.
     */
    private static int SIGNIN_CHARGE_REQUEST_CODE = 101;
    /**
     * Request code whose RESULT_FIRST_USER result makes onActivityResult show the password panel;
     * it is package-visible rather than private.
     */
    static int CHANGE_PAYPWD_REQ = 100;

    private ProgressDialog progressDialog;
    private ImageButton backBtn;
    private SegmentedGroup billTypeSegmentedGroup;
    private LinearLayout phoneBillLayout, electricityBillLayout, waterBillLayout;
    private EditText phoneNumberEdit, rechargeAmountEdit, elecCustomerNumberEdit, elecPaymentAmountEdit, watercustomerNumberEdit, waterPaymentAmountEdit;
    private TextView rechargeBtn;
    private TextView button1, button2, button3, button4, button5, button6;
    /**
     * The preset amount button that is currently highlighted, or null before any preset is tapped;
     * onClick uses it to un-highlight the old choice so only one preset looks selected.
     */
    private TextView prevAmountBtn = null;

    LinearLayout passFieldLayout;
    RelativeLayout paymentPassInputLayout;
    EditText passField1;
    private EditText passField2, passField3, passField4, passField5, passField6;
    TextView okBtn;
    private TextView cancelBtn;

    /**
     * The six-character payment password, built by checkFillPaymentPassAllFields and read by the
     * three request threads started from okBtn; it keeps its last value after the boxes are
     * cleared.
     */
    String payPassword;

    /**
     * Binds every view, wires the listeners and sets up the password boxes; the fields assigned
     * here are dereferenced by all other methods, so they must not be called before this runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_contribution);

        // Created once and reused by all three payment paths in onClick, which show it before
        // starting a thread and dismiss it from the thread's finally block.
        progressDialog = UUProgressDialog.getProgressDialog(LifeContributionActivity.this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);


        billTypeSegmentedGroup = (SegmentedGroup)findViewById(R.id.billtype_segmentedGroup);
        billTypeSegmentedGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        billTypeSegmentedGroup.setOnCheckedChangeListener(this);

        phoneBillLayout = (LinearLayout)findViewById(R.id.phonebillLayout);
        electricityBillLayout = (LinearLayout)findViewById(R.id.electricitybillLayout);
        waterBillLayout = (LinearLayout)findViewById(R.id.waterbillLayout);

        phoneNumberEdit = (EditText)findViewById(R.id.phoneNumberEdit) ;
        rechargeAmountEdit = (EditText)findViewById(R.id.phoneRechargeAmountEdit);
        // Both phone fields re-run the phone check after each edit, so the shared recharge button
        // follows the phone form's state while that form is in use.
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillPhoneChargeAllFields();
            }
        });
        rechargeAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillPhoneChargeAllFields();
            }
        });

        button1 = (TextView)findViewById(R.id.button1);
        button2 = (TextView)findViewById(R.id.button2);
        button3 = (TextView)findViewById(R.id.button3);
        button4 = (TextView)findViewById(R.id.button4);
        button5 = (TextView)findViewById(R.id.button5);
        button6 = (TextView)findViewById(R.id.button6);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);

        elecCustomerNumberEdit = (EditText)findViewById(R.id.elecCustomerNumberEdit);
        elecPaymentAmountEdit = (EditText)findViewById(R.id.elecPaymentAmountEdit);
        // One watcher instance serves both electricity fields, since either edit needs the same
        // check; the water form below uses the same pattern.
        TextWatcher elec_textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillElecChargeAllFields();
            }
        };
        elecCustomerNumberEdit.addTextChangedListener(elec_textWatcher);
        elecPaymentAmountEdit.addTextChangedListener(elec_textWatcher);

        watercustomerNumberEdit = (EditText)findViewById(R.id.waterCustomerNumberEdit);
        waterPaymentAmountEdit = (EditText)findViewById(R.id.waterPaymentAmountEdit);
        TextWatcher water_textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillWaterChargeAllFields();
            }
        };
        watercustomerNumberEdit.addTextChangedListener(water_textWatcher);
        waterPaymentAmountEdit.addTextChangedListener(water_textWatcher);

        rechargeBtn = (TextView)findViewById(R.id.rechargeBtn);
        rechargeBtn.setOnClickListener(this);

        // The password panel starts hidden and is shown only through onActivityResult; cancel and
        // a successful payment hide it again.
        paymentPassInputLayout = (RelativeLayout)findViewById(R.id.paymentPassInputLayout);
        paymentPassInputLayout.setVisibility(View.GONE);

        passFieldLayout = (LinearLayout)findViewById(R.id.passFieldLayout);
        cancelBtn = (TextView)findViewById(R.id.cancelBtn);
        okBtn = (TextView)findViewById(R.id.okBtn);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // A single one-character LengthFilter array is shared by all six boxes, so each box can
        // hold at most one character and a box's length is always 0 or 1.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1);

        passField1 = (EditText)findViewById(R.id.passField1);
        passField2 = (EditText)findViewById(R.id.passField2);
        passField3 = (EditText)findViewById(R.id.passField3);
        passField4 = (EditText)findViewById(R.id.passField4);
        passField5 = (EditText)findViewById(R.id.passField5);
        passField6 = (EditText)findViewById(R.id.passField6);

        passField1.setFilters(filterArray);
        passField2.setFilters(filterArray);
        passField3.setFilters(filterArray);
        passField4.setFilters(filterArray);
        passField5.setFilters(filterArray);
        passField6.setFilters(filterArray);

        // Each box except the last moves focus to the next box once it holds a character, so
        // typing six digits in a row fills the six boxes left to right.
        passField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves only when the box gained text; clearing a box leaves focus where it
                // is, so setText("") in the cancel path does not move the cursor.
                if (s.toString().length() > 0) {
                    passField2.requestFocus();
                }
                // Runs on every change, both fill and clear, so the panel's ready state is
                // recomputed after each keystroke.
                checkFillPaymentPassAllFields();
            }
        });

        passField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    passField3.requestFocus();
                }
                checkFillPaymentPassAllFields();
            }
        });

        // Boxes 2 to 6 each get a delete-key listener that moves focus back one box when the box
        // is already empty; box 1 has none because there is no box before it.
        passField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of DEL is checked, so one press triggers the focus move once
                // and not again on key-up.
                if(event.getAction()== KeyEvent.ACTION_DOWN &&
                        event.getKeyCode()== KeyEvent.KEYCODE_DEL){
                    //如果当前是空表则转移到上一个表
                    if(passField2.length() == 0){
                        passField1.requestFocus();
                    }

                }
                // Returns false so the key event is not consumed and normal deletion still works
                // when the box has a character.
                return false;
            }
        });

        passField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    passField4.requestFocus();
                }
                checkFillPaymentPassAllFields();
            }
        });

        passField3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()== KeyEvent.ACTION_DOWN &&
                        event.getKeyCode()== KeyEvent.KEYCODE_DEL){
                    //如果当前是空表则转移到上一个表
                    if(passField3.length() == 0){
                        passField2.requestFocus();
                    }

                }
                return false;
            }
        });

        passField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    passField5.requestFocus();
                }
                checkFillPaymentPassAllFields();
            }
        });

        passField4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()== KeyEvent.ACTION_DOWN &&
                        event.getKeyCode()== KeyEvent.KEYCODE_DEL){
                    //如果当前是空表则转移到上一个表
                    if(passField4.length() == 0){
                        passField3.requestFocus();
                    }

                }
                return false;
            }
        });

        passField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    passField6.requestFocus();
                }
                checkFillPaymentPassAllFields();
            }
        });

        passField5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()== KeyEvent.ACTION_DOWN &&
                        event.getKeyCode()== KeyEvent.KEYCODE_DEL){
                    //如果当前是空表则转移到上一个表
                    if(passField5.length() == 0){
                        passField4.requestFocus();
                    }

                }
                return false;
            }
        });

        // The last box has no forward focus move; filling it only triggers the completeness check
        // that builds payPassword.
        passField6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillPaymentPassAllFields();
            }
        });

        passField6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()== KeyEvent.ACTION_DOWN &&
                        event.getKeyCode()== KeyEvent.KEYCODE_DEL){
                    //如果当前是空表则转移到上一个表
                    if(passField6.length() == 0){
                        passField5.requestFocus();
                    }

                }
                return false;
            }
        });
    }

    /**
     * Shows only the chosen form and re-runs that form's check, because the recharge button is
     * shared. For example, if the phone form is complete (button enabled) and the user switches to
     * an empty electricity form, checkFillElecChargeAllFields disables the button.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id falls to default and changes nothing, so the previously visible form stays
        // shown.
        switch(checkedId){
            case R.id.phone_btn:
                phoneBillLayout.setVisibility(View.VISIBLE);
                electricityBillLayout.setVisibility(View.GONE);
                waterBillLayout.setVisibility(View.GONE);
                checkFillPhoneChargeAllFields();
                break;
            case R.id.electricity_btn:
                phoneBillLayout.setVisibility(View.GONE);
                electricityBillLayout.setVisibility(View.VISIBLE);
                waterBillLayout.setVisibility(View.GONE);
                checkFillElecChargeAllFields();
                break;
            case R.id.water_btn:
                phoneBillLayout.setVisibility(View.GONE);
                electricityBillLayout.setVisibility(View.GONE);
                waterBillLayout.setVisibility(View.VISIBLE);
                checkFillWaterChargeAllFields();
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by comparing the clicked view with the stored fields. Recharge starts the
     * login/password flow; OK sends the payment for the visible form; cancel clears and hides the
     * password panel; the six presets write a fixed amount and move the highlight.
     */
    @Override
    public void onClick(View v) {
        if(v == backBtn){
            finish();
        }else if(v == rechargeBtn){
            // When logged in, the password-status check runs only after MultiLoginChecker calls
            // onFinished; when not logged in, sign-in runs first and onActivityResult continues
            // the flow.
            if(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn){
                MultiLoginChecker.check(LifeContributionActivity.this, new MultiLoginChecker.CheckingListener() {
                    @Override
                    public void onFinished() {
                        IsSetPayPassword();
                    }
                });
            }else{
                Intent intent = new Intent(LifeContributionActivity.this, SigninActivity.class);
                startActivityForResult(intent, SIGNIN_CHARGE_REQUEST_CODE);
            }
        }else if(v == okBtn) {
            // Declared final so the success callbacks on the UI thread can fill in its extras and
            // start it.
            final Intent intent = new Intent(LifeContributionActivity.this, PaymentSuccessActivity.class);

            // The form is chosen by visibility; onCheckedChanged keeps at most one form visible.
            // If none is visible, no request is sent and the progress dialog is not shown.
            if(phoneBillLayout.getVisibility() == View.VISIBLE) {   //phone
                progressDialog.show();
                new Thread(){
                    HttpResponseData responseData;
                    public void run(){
                        // Builds the POST body from the shared user id, payPassword and the phone
                        // form's number and amount, read as text exactly as typed.
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));
                        String password = payPassword;
                        params.add(new KeyValuePair("paypasswd", password));
                        String phoneNumber = phoneNumberEdit.getText().toString();
                        params.add(new KeyValuePair("phonenumber", phoneNumber));
                        String amount = rechargeAmountEdit.getText().toString();
                        params.add(new KeyValuePair("amount", amount));

                        HttpUtility httpUtility = new HttpUtility();
                        try {
                            // Sends the request on this worker thread, then checks three levels: a
                            // null response, an HTTP status in 200..299, and the JSON "status"
                            // field against UUConstants.SUCCESS.
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_spend_phone", params);
                            if(responseData != null){
                                // A non-null response with a status outside 200..299 shows no
                                // message; only the finally block runs and dismisses the progress
                                // dialog.
                                if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){

                                    String responseContent = responseData.getResponseContent();

                                    JSONObject resJsonData = new JSONObject(responseContent);
                                    // getInt throws if "status" is missing or not numeric, and the
                                    // outer catch then shows the same network-error toast as a
                                    // null response.
                                    int responseCode = resJsonData.getInt("status");
                                    if(responseCode == UUConstants.SUCCESS){    //success

                                        // Views may only be touched on the UI thread, so each
                                        // result is posted back with runOnUiThread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentPassInputLayout.setVisibility(View.GONE);

                                                intent.putExtra("typeTitle", "电话号码");
                                                intent.putExtra("number", phoneNumberEdit.getText().toString());
                                                intent.putExtra("chargeAmount", "" + rechargeAmountEdit.getText().toString());
                                                // Finishing after starting the success screen
                                                // removes this screen, so going back does not return
                                                // to a form whose payment has been sent.
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                    }else{  //fail

                                        // Every status other than SUCCESS gets this same fixed
                                        // alert text, whatever the server returned.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(LifeContributionActivity.this);
                                                builder.setTitle("").setMessage("您的余额不足").setPositiveButton("是",new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                                // The message TextView exists only after show(), so
                                                // gravity, text and color are set here after the
                                                // dialog is displayed.
                                                TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                                                messageText.setGravity(Gravity.CENTER);
                                                messageText.setText("您的余额不足");
                                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                            }
                                        });
                                    }
                                }

                            }else{
                                // A null response is reported with the same toast as an exception.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });

                            }

                        }catch(Exception ex){
                            // Any exception in sending, reading or parsing ends here, including a
                            // JSON error from the response body.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }finally{
                            // The finally block posts the dismiss for every outcome, so the
                            // progress dialog shown before the thread started is always closed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });

                        }
                    }
                }.start();

            }else if(electricityBillLayout.getVisibility() == View.VISIBLE){    //electricity
                // Same request flow as the phone branch, using the electricity form's customer
                // number under the key "electronicnumber".
                progressDialog.show();
                //run thread
                new Thread(){
                    HttpResponseData responseData;
                    public void run(){
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));
                        String password = payPassword;
                        params.add(new KeyValuePair("paypasswd", password));
                        String customerNumber = elecCustomerNumberEdit.getText().toString();
                        params.add(new KeyValuePair("electronicnumber", customerNumber));
                        String amount = elecPaymentAmountEdit.getText().toString();
                        params.add(new KeyValuePair("amount", amount));

                        HttpUtility httpUtility = new HttpUtility();
                        try {
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_spend_electronic", params);
                            if(responseData != null){
                                if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){

                                    String responseContent = responseData.getResponseContent();

                                    JSONObject resJsonData = new JSONObject(responseContent);
                                    int responseCode = resJsonData.getInt("status");
                                    if(responseCode == UUConstants.SUCCESS){    //success

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentPassInputLayout.setVisibility(View.GONE);

                                                // The electricity and water branches pass the same
                                                // typeTitle text, which differs from the phone
                                                // branch; PaymentSuccessActivity receives typeTitle,
                                                // number and chargeAmount in all three.
                                                intent.putExtra("typeTitle", "订单编号");
                                                intent.putExtra("number", elecCustomerNumberEdit.getText().toString());
                                                intent.putExtra("chargeAmount", "" + elecPaymentAmountEdit.getText().toString());
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                    }else{  //fail

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(LifeContributionActivity.this);
                                                builder.setTitle("").setMessage("您的余额不足").setPositiveButton("是",new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                                TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                                                messageText.setGravity(Gravity.CENTER);
                                                messageText.setText("您的余额不足");
                                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                            }
                                        });
                                    }
                                }

                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });

                            }

                        }catch(Exception ex){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }finally{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });

                        }
                    }
                }.start();
            }else if(waterBillLayout.getVisibility() == View.VISIBLE){   //water
                // Same request flow again, using the water form's customer number under the key
                // "waternumber".
                progressDialog.show();
                //run thread
                new Thread(){
                    HttpResponseData responseData;
                    public void run(){
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));
                        String password = payPassword;
                        params.add(new KeyValuePair("paypasswd", password));
                        String customerNumber = watercustomerNumberEdit.getText().toString();
                        params.add(new KeyValuePair("waternumber", customerNumber));
                        String amount = waterPaymentAmountEdit.getText().toString();
                        params.add(new KeyValuePair("amount", amount));

                        HttpUtility httpUtility = new HttpUtility();
                        try {
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_spend_water", params);
                            if(responseData != null){
                                if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){

                                    String responseContent = responseData.getResponseContent();

                                    JSONObject resJsonData = new JSONObject(responseContent);
                                    int responseCode = resJsonData.getInt("status");
                                    if(responseCode == UUConstants.SUCCESS){    //success

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentPassInputLayout.setVisibility(View.GONE);

                                                intent.putExtra("typeTitle", "订单编号");
                                                intent.putExtra("number", watercustomerNumberEdit.getText().toString());
                                                intent.putExtra("chargeAmount", "" + waterPaymentAmountEdit.getText().toString());
                                                startActivity(intent);
                                                finish();
                                            }
                                        });

                                    }else{  //fail

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(LifeContributionActivity.this);
                                                builder.setTitle("").setMessage("您的余额不足").setPositiveButton("是",new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                AlertDialog alert = builder.create();
                                                alert.show();
                                                TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                                                messageText.setGravity(Gravity.CENTER);
                                                messageText.setText("您的余额不足");
                                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                            }
                                        });
                                    }
                                }

                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });

                            }

                        }catch(Exception ex){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(LifeContributionActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }finally{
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
        }else if(v == cancelBtn){
            // Clearing each box fires its watcher, which runs checkFillPaymentPassAllFields; with
            // lengths 0 that disables okBtn and resets the panel background.
            passField1.setText("");
            passField2.setText("");
            passField3.setText("");
            passField4.setText("");
            passField5.setText("");
            passField6.setText("");
            // The panel is hidden after clearing, so the next time it is shown it starts empty.
            paymentPassInputLayout.setVisibility(View.GONE);
        }else if(v == button1){
            // Setting the amount text fires the amount watcher, so checkFillPhoneChargeAllFields
            // runs and may enable recharge if the phone number already has 11 characters.
            rechargeAmountEdit.setText("10");

            button1.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button1.setTextColor(Color.parseColor("#ffffff"));
            // Tapping button1 then button3 highlights button3, resets button1 and stores button3.
            // Tapping the same button twice skips the reset, so the chosen button stays
            // highlighted.
            if(prevAmountBtn != null && prevAmountBtn != button1){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button1;

        }else if(v == button2){
            rechargeAmountEdit.setText("20");

            button2.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button2.setTextColor(Color.parseColor("#ffffff"));
            if(prevAmountBtn != null && prevAmountBtn != button2){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button2;

        }else if(v == button3){
            rechargeAmountEdit.setText("30");

            button3.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button3.setTextColor(Color.parseColor("#ffffff"));
            if(prevAmountBtn != null && prevAmountBtn != button3){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button3;

        }else if(v == button4){
            rechargeAmountEdit.setText("50");

            button4.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button4.setTextColor(Color.parseColor("#ffffff"));
            if(prevAmountBtn != null && prevAmountBtn != button4){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button4;

        }else if(v == button5){
            rechargeAmountEdit.setText("100");

            button5.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button5.setTextColor(Color.parseColor("#ffffff"));
            if(prevAmountBtn != null && prevAmountBtn != button5){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button5;

        }else if(v == button6){
            // The six presets follow the same steps and differ only in the amount text: 10, 20,
            // 30, 50, 100 and 200.
            rechargeAmountEdit.setText("200");

            button6.setBackgroundResource(R.drawable.amount_btn_bg_selected);
            button6.setTextColor(Color.parseColor("#ffffff"));
            if(prevAmountBtn != null && prevAmountBtn != button6){
                prevAmountBtn.setBackgroundResource(R.drawable.amount_btn_bg_normal);
                prevAmountBtn.setTextColor(Color.parseColor("#666666"));
            }
            prevAmountBtn = button6;
        }
    }

    /**
     * Continues the flows started elsewhere: after sign-in it resumes the password-status check,
     * and after the password-change request it opens the password panel. Any other request code or
     * result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER counts as completion; any other result from sign-in leaves the
        // screen unchanged.
        if (requestCode == SIGNIN_CHARGE_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
            IsSetPayPassword();
        }else if(requestCode == CHANGE_PAYPWD_REQ && resultCode == RESULT_FIRST_USER){
            // Focusing the first box makes typing start there, and the watchers then move focus
            // forward through the boxes.
            paymentPassInputLayout.setVisibility(View.VISIBLE);
            passField1.requestFocus();
        }
    }

    /**
     * Called by every password box watcher. When all six boxes hold one character, it joins them
     * into payPassword; otherwise it disables okBtn and restores the normal panel background.
     */
    private void checkFillPaymentPassAllFields() {
        // Checking for exactly 1 is enough because the LengthFilter caps each box at one
        // character.
        if (passField1.length() == 1 && passField2.length() == 1 && passField3.length() == 1 &&
                passField4.length() == 1 && passField5.length() == 1 && passField6.length() == 1 ) {
            // Joins the boxes in order; for example 1, 2, 3, 4, 5, 6 in boxes 1 to 6 gives
            // "123456".
            payPassword = passField1.getText().toString() + passField2.getText().toString() + passField3.getText().toString() +
                            passField4.getText().toString() + passField5.getText().toString() + passField6.getText().toString();

            // checks the entered payment password in the background
            new PayPasswordVerifyThread(this).start();
        }else{
            // This class only ever disables okBtn, and it does so whenever any box is empty.
            okBtn.setEnabled(false);
            passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
        }
    }

    /**
     * Enables the shared recharge button only when the phone number has exactly 11 characters and
     * an amount is present.
     */
    private void checkFillPhoneChargeAllFields() {
        // Length counts raw characters, so "13800138000" (11) passes, while the same digits with a
        // space inside (12) or a 10-digit entry leave the button disabled.
        if(!phoneNumberEdit.getText().toString().isEmpty() && phoneNumberEdit.getText().length() == 11 && !rechargeAmountEdit.getText().toString().isEmpty()){
            rechargeBtn.setEnabled(true);
        }else{
            rechargeBtn.setEnabled(false);
        }
    }

    /**
     * The electricity form needs only non-empty customer number and amount fields; their content
     * and length are not checked.
     */
    private void checkFillElecChargeAllFields() {
        if(!elecCustomerNumberEdit.getText().toString().isEmpty() && !elecPaymentAmountEdit.getText().toString().isEmpty()){
            rechargeBtn.setEnabled(true);
        }else{
            rechargeBtn.setEnabled(false);
        }
    }

    /**
     * The water form uses the same rule as electricity: both fields non-empty enables recharge,
     * otherwise it is disabled.
     */
    private void checkFillWaterChargeAllFields() {
        if(!watercustomerNumberEdit.getText().toString().isEmpty() && !waterPaymentAmountEdit.getText().toString().isEmpty()){
            rechargeBtn.setEnabled(true);
        }else{
            rechargeBtn.setEnabled(false);
        }
    }

    /**
     * Shared entry point for the password-status check after MultiLoginChecker finishes or after
     * sign-in returns RESULT_FIRST_USER; it passes this activity to a new PayPasswordCheckThread
     * and returns at once.
     */
    private void IsSetPayPassword(){
        // checks in the background whether a payment password has been set
        new PayPasswordCheckThread(this).start();
    }
}
