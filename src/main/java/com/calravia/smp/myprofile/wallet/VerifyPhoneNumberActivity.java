/*
 * Asks the server to send an SMS verification code to the phone number from the "phonenumber"
 * intent extra, and once the typed code matches, asks the server to add the pending bank card to
 * the user's card list. getVerifyCode runs when the screen opens and on each resend tap. Its
 * background thread stores the returned code in verifyCode, which the next-step handler later
 * compares with the input. Network calls run on plain threads, and any UI change they cause is
 * posted back with runOnUiThread. The screen closes with RESULT_FIRST_USER when the card is added,
 * or with RESULT_CANCELED on back.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import org.json.JSONException;
import org.json.JSONObject;

/*
	输入验证码，同时也请求服务端在用户输入的银行卡相关信息加入到银行卡列表
 */
public class VerifyPhoneNumberActivity extends Activity implements View.OnClickListener {
    private  ImageButton backBtn;
    private TextView nextStepBtn ;

    private TextView phoneNumberView, getVerifyCodeBtn;
    private EditText verifyCodeEdit;
    /**
     * phoneNumber is fixed in onCreate from the intent. verifyCode stays null until a send request
     * succeeds and its response carries SubmitResult.verifycode; while it is null, the code can
     * never match.
     */
    private String phoneNumber, verifyCode;
    private ProgressDialog progressDialog;

    /**
     * Null whenever no countdown is running. getVerifyCode sets it; cancel paths and onFinish
     * clear it, so a null check tells whether the resend button is still locked.
     */
    private CountDownTimer countdownTimer;
    /**
     * Seconds shown on the resend button. It is reset to 60 for each request and decremented per
     * tick, independent of millisUntilFinished.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone_number);

        progressDialog = UUProgressDialog.getProgressDialog(this);
        phoneNumber = getIntent().getStringExtra("phonenumber");

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        nextStepBtn      = (TextView) findViewById(R.id.nextstep_btn);
        nextStepBtn.setOnClickListener(this);

        phoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
        phoneNumberView.setText("绑定银行卡需要短信确认，验证码已发送至手机: " + phoneNumber + ", 请按提示操作");

        getVerifyCodeBtn = (TextView) findViewById(R.id.getVerifyCode_btn);
        getVerifyCodeBtn.setOnClickListener(this);

        verifyCodeEdit = (EditText) findViewById(R.id.verifyCodeEdit);
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Next is enabled only while the field holds text. Clearing the field after a
                // fresh code arrives therefore disables it again.
                if(s.toString().isEmpty())
                    nextStepBtn.setEnabled(false);
                else
                    nextStepBtn.setEnabled(true);
            }
        });

        // Requests a code as soon as the screen opens. This also disables the resend button and
        // starts the 60-second countdown.
        getVerifyCode();
    }

    @Override
    public void onClick(View v) {
        if(v == backBtn){
            // Cancelling stops further onTick and onFinish calls from touching the button after
            // the screen is gone.
            if(countdownTimer != null){
                countdownTimer.cancel();
                countdownTimer = null;
            }
            setResult(RESULT_CANCELED);
            finish();
        }
        else if(v == getVerifyCodeBtn)
            getVerifyCode();
        else if(v == nextStepBtn){
            // Stopping the countdown and re-enabling resend before the code check lets a user who
            // typed a wrong code ask for a new one right away.
            if(countdownTimer != null){
                countdownTimer.cancel();
                countdownTimer = null;
            }
            getVerifyCodeBtn.setEnabled(true);
            getVerifyCodeBtn.setText("获取验证码");

            // The match is exact string equality, so extra spaces or a stale code fail. If no code
            // was ever received, it always fails.
            if(verifyCode != null && verifyCode.equals(verifyCodeEdit.getText().toString()) == true) {
                progressDialog.show();

                // The card is added off the main thread; responseData is a field of this thread so
                // the finally block's runnable can read it.
                new Thread() {
                    HttpResponseData responseData;

                    public void run() {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                        // The returned instance is not used; userId is read as a static field of
                        // GlobalDataManager.
                        GlobalDataManager.getSharedGlobalDataManager();
                        String userId = GlobalDataManager.userId;
                        params.add(new KeyValuePair("memberid", userId));

                        // The holder name, card kind, bank kind and card number come from fields
                        // on the shared GlobalDataManager, not from this screen's intent, so they
                        // must be set before next is tapped.
                        String tempBankOwnerName = GlobalDataManager.getSharedGlobalDataManager().tempBankOwnerName;
                        params.add(new KeyValuePair("name", tempBankOwnerName));

                        String selectedBankCardTypeId = GlobalDataManager.getSharedGlobalDataManager().selectedBankCardTypeId;
                        params.add(new KeyValuePair("bankcardkind", selectedBankCardTypeId));

                        String selectedBankTypeId = GlobalDataManager.getSharedGlobalDataManager().selectedBankTypeId;
                        params.add(new KeyValuePair("bankkind", selectedBankTypeId));

                        String tempCardNumber = GlobalDataManager.getSharedGlobalDataManager().tempCardNumber;
                        params.add(new KeyValuePair("number", tempCardNumber));

                        HttpUtility httpUtility = new HttpUtility();

                        try {
                            // A null return is treated as a connection failure and gets the toast
                            // in the else branch.
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_bank_add", params);
                            if (responseData != null) {

                                // Only 2xx replies are parsed. For example, a 500 reply skips this
                                // block, and the finally runnable then shows the error toast
                                // because responseData is non-null.
                                if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                    String responseContent = responseData.getResponseContent();

                                    JSONObject resJsonData = new JSONObject(responseContent);
                                    if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                        // bank card added, close with result 1
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // This runnable is queued before the one posted in
                                                // finally, so by the time that one runs the activity
                                                // already reports isFinishing() and shows no toast.
                                                setResult(RESULT_FIRST_USER);
                                                finish();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // A null response has its toast shown here, which is why the
                                // finally block skips the toast when responseData is null.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(VerifyPhoneNumberActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });

                            }
                        } catch (Exception e) {
                        } finally {
                            // Runs after success, failure or a swallowed exception such as
                            // malformed JSON, so the progress dialog is dismissed in every case.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    progressDialog.dismiss();
                                    // an added card has closed the screen; one the server answered otherwise was not added
                                    if (!isFinishing() && responseData != null) {
                                        UUToast.showToast(VerifyPhoneNumberActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }else{
                // Shown when the input does not match or no code has been received yet.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("")
                        .setMessage("请正确输入验证码")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                // The message view is looked up after show(), once the dialog's views exist. It is
                // then centred and recoloured.
                TextView messageView = (TextView)alert.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
                messageView.setText("请正确输入验证码");
                messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));

            }
        }
    }

    /**
     * Starts the send request on a background thread and, without waiting for its reply, locks the
     * resend button and starts a 60-second countdown on the calling thread.
     */
    private void getVerifyCode() {
        // Disabled before the request so repeated taps cannot send several requests during the
        // countdown.
        getVerifyCodeBtn.setEnabled(false);
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("phonenumber", phoneNumber));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    // A null reply gets a toast but leaves the button locked until the countdown
                    // ends. A non-2xx reply or an exception changes nothing, and the countdown
                    // simply runs out.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_send_verifycode", params);
                    if(responseData != null) {

                        if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            // Declared final because the success and failure runnables below both
                            // read it on the UI thread.
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if(resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the field triggers the TextWatcher, which
                                        // disables next until a new code is typed.
                                        verifyCodeEdit.setText("");
                                        verifyCodeEdit.requestFocus();

                                        try {
                                            // If SubmitResult or verifycode is missing, the
                                            // exception is swallowed and verifyCode keeps its
                                            // previous value, which may be null or an older code.
                                            verifyCode = resJsonData.getJSONObject("SubmitResult").getString("verifycode");
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            } else {
                                //failed
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On a server-side failure the countdown is dropped, so
                                        // the user can retry at once instead of waiting 60
                                        // seconds.
                                        if(countdownTimer != null){
                                            countdownTimer.cancel();
                                            countdownTimer = null;
                                        }
                                        getVerifyCodeBtn.setEnabled(true);
                                        getVerifyCodeBtn.setText("获取验证码");

                                        try {
                                            // The error text is read from
                                            // message.SubmitResult.msg. If that path is missing,
                                            // no dialog appears, but the button has already been
                                            // reset above.
                                            String errMsg = resJsonData.getJSONObject("message").getJSONObject("SubmitResult").getString("msg");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VerifyPhoneNumberActivity.this);
                                            builder.setTitle("")
                                                    .setMessage(errMsg)
                                                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            TextView messageView = (TextView)alert.findViewById(android.R.id.message);
                                            messageView.setGravity(Gravity.CENTER);
                                            messageView.setText(errMsg);
                                            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(VerifyPhoneNumberActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        }.start();

        count = 60;
        // The first tick decrements count before showing it, so the label starts at "重新发送(59)" and
        // counts down once per second.
        countdownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                count--;
                getVerifyCodeBtn.setText(String.format("重新发送(%d)", count));
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getVerifyCodeBtn.setEnabled(true);
                        getVerifyCodeBtn.setText("获取验证码");
                        // Clearing the field marks the timer as finished for the null checks in
                        // onClick and the failure path.
                        countdownTimer = null;
                    }
                });
            }
        }.start();
    }
}
